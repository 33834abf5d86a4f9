/*
 * Adapts EkoModule.provideDeviceRepository to Dagger's Factory interface. get resolves the BLE
 * core, task manager, data service and logger in that order, passes them to the module and rejects
 * a null result. The module's parameter order (core, tasker, data service, logger) differs from
 * the ECDeviceRepository constructor order (core, data service, tasker, logger), so arguments here
 * must follow the module signature.
 */
package com.dorsazo.ekoconnect.di;

import com.dorsazo.ekoconnect.device.DeviceRepository;
import com.dorsazo.ekoconnect.device.service.DeviceDataService;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;
import com.dorsazo.library.EDLibCore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EkoModule_ProvideDeviceRepositoryFactory implements Factory<DeviceRepository> {
  // The shared EkoModule whose provideDeviceRepository method builds the repository.
  private final EkoModule module;

  private final Provider<EDLibCore> edLibCoreProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<DeviceDataService> deviceDataServiceProvider;

  private final Provider<ECLogger> loggerProvider;

  private EkoModule_ProvideDeviceRepositoryFactory(EkoModule module,
      Provider<EDLibCore> edLibCoreProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<DeviceDataService> deviceDataServiceProvider, Provider<ECLogger> loggerProvider) {
    this.module = module;
    this.edLibCoreProvider = edLibCoreProvider;
    this.ecTaskerProvider = ecTaskerProvider;
    this.deviceDataServiceProvider = deviceDataServiceProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public DeviceRepository get() {
    // In the component each of these providers is cached, as is this factory's result, so the
    // repository is built once on the first call and later lookups reuse it; a failure in any
    // dependency propagates before the module is called.
    return provideDeviceRepository(module, edLibCoreProvider.get(), ecTaskerProvider.get(), deviceDataServiceProvider.get(), loggerProvider.get());
  }

  public static EkoModule_ProvideDeviceRepositoryFactory create(EkoModule module,
      Provider<EDLibCore> edLibCoreProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<DeviceDataService> deviceDataServiceProvider, Provider<ECLogger> loggerProvider) {
    return new EkoModule_ProvideDeviceRepositoryFactory(module, edLibCoreProvider, ecTaskerProvider, deviceDataServiceProvider, loggerProvider);
  }

  public static DeviceRepository provideDeviceRepository(EkoModule instance, EDLibCore edLibCore,
      ECTasker ecTasker, DeviceDataService deviceDataService, ECLogger logger) {
    return Preconditions.checkNotNullFromProvides(instance.provideDeviceRepository(edLibCore, ecTasker, deviceDataService, logger));
  }
}
