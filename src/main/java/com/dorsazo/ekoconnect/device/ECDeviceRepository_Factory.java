/*
 * Builds ECDeviceRepository objects for Dagger from four providers: the EDLibCore instance, the
 * DeviceDataService, the ECTasker and the ECLogger. create captures the providers, get resolves
 * them in that order and hands the values to newInstance, which calls the constructor directly.
 */
package com.dorsazo.ekoconnect.device;

import com.dorsazo.ekoconnect.device.service.DeviceDataService;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;
import com.dorsazo.library.EDLibCore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ECDeviceRepository_Factory implements Factory<ECDeviceRepository> {
  private final Provider<EDLibCore> edLibCoreProvider;

  private final Provider<DeviceDataService> deviceDataServiceProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<ECLogger> loggerProvider;

  private ECDeviceRepository_Factory(Provider<EDLibCore> edLibCoreProvider,
      Provider<DeviceDataService> deviceDataServiceProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<ECLogger> loggerProvider) {
    this.edLibCoreProvider = edLibCoreProvider;
    this.deviceDataServiceProvider = deviceDataServiceProvider;
    this.ecTaskerProvider = ecTaskerProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ECDeviceRepository get() {
    // Providers are resolved left to right on every call and a new repository is built each time;
    // no instance is cached here.
    return newInstance(edLibCoreProvider.get(), deviceDataServiceProvider.get(), ecTaskerProvider.get(), loggerProvider.get());
  }

  public static ECDeviceRepository_Factory create(Provider<EDLibCore> edLibCoreProvider,
      Provider<DeviceDataService> deviceDataServiceProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<ECLogger> loggerProvider) {
    return new ECDeviceRepository_Factory(edLibCoreProvider, deviceDataServiceProvider, ecTaskerProvider, loggerProvider);
  }

  // Constructs a repository from values that are already resolved, with no provider lookups; get
  // delegates here and it can also be called on its own.
  public static ECDeviceRepository newInstance(EDLibCore edLibCore,
      DeviceDataService deviceDataService, ECTasker ecTasker, ECLogger logger) {
    return new ECDeviceRepository(edLibCore, deviceDataService, ecTasker, logger);
  }
}
