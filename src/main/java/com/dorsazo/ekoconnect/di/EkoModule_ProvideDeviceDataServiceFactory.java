/*
 * Adapts EkoModule.provideDeviceDataService to Dagger's Factory interface: get resolves the task
 * manager and then the logger, passes both to the module and rejects a null result. In the
 * component the factory is wrapped in DoubleCheck, and the ECTasker it receives is the same cached
 * instance the repositories use.
 */
package com.dorsazo.ekoconnect.di;

import com.dorsazo.ekoconnect.device.service.DeviceDataService;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EkoModule_ProvideDeviceDataServiceFactory implements Factory<DeviceDataService> {
  private final EkoModule module;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<ECLogger> loggerProvider;

  private EkoModule_ProvideDeviceDataServiceFactory(EkoModule module,
      Provider<ECTasker> ecTaskerProvider, Provider<ECLogger> loggerProvider) {
    this.module = module;
    this.ecTaskerProvider = ecTaskerProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public DeviceDataService get() {
    return provideDeviceDataService(module, ecTaskerProvider.get(), loggerProvider.get());
  }

  public static EkoModule_ProvideDeviceDataServiceFactory create(EkoModule module,
      Provider<ECTasker> ecTaskerProvider, Provider<ECLogger> loggerProvider) {
    return new EkoModule_ProvideDeviceDataServiceFactory(module, ecTaskerProvider, loggerProvider);
  }

  // Throws a NullPointerException if the module returns null and otherwise returns the module's
  // object unchanged; in the component that object becomes the DeviceDataService given to the
  // device repository.
  public static DeviceDataService provideDeviceDataService(EkoModule instance, ECTasker ecTasker,
      ECLogger logger) {
    return Preconditions.checkNotNullFromProvides(instance.provideDeviceDataService(ecTasker, logger));
  }
}
