/*
 * Supplies the ECLogger by calling StorageModule.provideLogger, which takes no arguments, so the
 * factory holds only the module.
 */
package com.dorsazo.ekoconnect.di;

import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StorageModule_ProvideLoggerFactory implements Factory<ECLogger> {
  private final StorageModule module;

  private StorageModule_ProvideLoggerFactory(StorageModule module) {
    this.module = module;
  }

  @Override
  public ECLogger get() {
    return provideLogger(module);
  }

  public static StorageModule_ProvideLoggerFactory create(StorageModule module) {
    return new StorageModule_ProvideLoggerFactory(module);
  }

  public static ECLogger provideLogger(StorageModule module) {
    // Each call asks the module again, and a null logger raises NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideLogger());
  }
}
