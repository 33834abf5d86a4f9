/*
 * Supplies a MasterKey from StorageModule.provideMasterKey, which needs only a Context fetched on
 * each get().
 */
package com.dorsazo.ekoconnect.di;

import android.content.Context;

import androidx.security.crypto.MasterKey;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class StorageModule_ProvideMasterKeyFactory implements Factory<MasterKey> {
  private final StorageModule module;

  private final Provider<Context> contextProvider;

  private StorageModule_ProvideMasterKeyFactory(StorageModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MasterKey get() {
    // The factory keeps no key, so every get() calls the module afresh. Any reuse of a single key
    // must come from the module or from how this factory is held.
    return provideMasterKey(module, contextProvider.get());
  }

  public static StorageModule_ProvideMasterKeyFactory create(StorageModule module,
      Provider<Context> contextProvider) {
    return new StorageModule_ProvideMasterKeyFactory(module, contextProvider);
  }

  public static MasterKey provideMasterKey(StorageModule module, Context context) {
    // A null key from the module is rejected with NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideMasterKey(context));
  }
}
