/*
 * Supplies a String from StorageModule.provideHostname, computed from a Context fetched on each
 * get().
 */
package com.dorsazo.ekoconnect.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class StorageModule_ProvideHostnameFactory implements Factory<String> {
  private final StorageModule module;

  private final Provider<Context> contextProvider;

  private StorageModule_ProvideHostnameFactory(StorageModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    // Nothing is cached here, so each get() asks the module for the hostname again.
    return provideHostname(module, contextProvider.get());
  }

  public static StorageModule_ProvideHostnameFactory create(StorageModule module,
      Provider<Context> contextProvider) {
    return new StorageModule_ProvideHostnameFactory(module, contextProvider);
  }

  public static String provideHostname(StorageModule module, Context context) {
    // A null result is rejected here with NullPointerException rather than reaching code that
    // expects a string.
    return Preconditions.checkNotNullFromProvides(module.provideHostname(context));
  }
}
