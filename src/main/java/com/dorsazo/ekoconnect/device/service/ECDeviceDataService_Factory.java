/*
 * Builds ECDeviceDataService objects for Dagger from an ECTasker provider and an ECLogger
 * provider, resolving the tasker first and then the logger on each get and passing them to the
 * constructor through newInstance.
 */
package com.dorsazo.ekoconnect.device.service;

import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ECDeviceDataService_Factory implements Factory<ECDeviceDataService> {
  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<ECLogger> loggerProvider;

  private ECDeviceDataService_Factory(Provider<ECTasker> ecTaskerProvider,
      Provider<ECLogger> loggerProvider) {
    this.ecTaskerProvider = ecTaskerProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ECDeviceDataService get() {
    // Every call yields a new service because nothing here caches the result.
    return newInstance(ecTaskerProvider.get(), loggerProvider.get());
  }

  public static ECDeviceDataService_Factory create(Provider<ECTasker> ecTaskerProvider,
      Provider<ECLogger> loggerProvider) {
    return new ECDeviceDataService_Factory(ecTaskerProvider, loggerProvider);
  }

  // Takes already-resolved values, so construction happens in one place whether it is reached
  // through get or called directly.
  public static ECDeviceDataService newInstance(ECTasker ecTasker, ECLogger logger) {
    return new ECDeviceDataService(ecTasker, logger);
  }
}
