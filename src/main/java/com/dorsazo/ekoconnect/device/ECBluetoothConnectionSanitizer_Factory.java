/*
 * Builds ECBluetoothConnectionSanitizer objects for Dagger from a Context provider and an ECLogger
 * provider, resolving both when get is called and passing them to the constructor through
 * newInstance.
 */
package com.dorsazo.ekoconnect.device;

import android.content.Context;

import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ECBluetoothConnectionSanitizer_Factory implements Factory<ECBluetoothConnectionSanitizer> {
  private final Provider<Context> contextProvider;

  private final Provider<ECLogger> loggerProvider;

  private ECBluetoothConnectionSanitizer_Factory(Provider<Context> contextProvider,
      Provider<ECLogger> loggerProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ECBluetoothConnectionSanitizer get() {
    // Each call resolves both providers again and constructs a new sanitizer; this factory keeps
    // no instance, so any sharing depends on how the caller wraps it.
    return newInstance(contextProvider.get(), loggerProvider.get());
  }

  public static ECBluetoothConnectionSanitizer_Factory create(Provider<Context> contextProvider,
      Provider<ECLogger> loggerProvider) {
    return new ECBluetoothConnectionSanitizer_Factory(contextProvider, loggerProvider);
  }

  public static ECBluetoothConnectionSanitizer newInstance(Context context, ECLogger logger) {
    return new ECBluetoothConnectionSanitizer(context, logger);
  }
}
