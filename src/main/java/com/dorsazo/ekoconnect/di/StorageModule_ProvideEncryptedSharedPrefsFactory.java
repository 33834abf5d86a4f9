/*
 * Supplies a SharedPreferences instance from StorageModule.provideEncryptedSharedPrefs, passing it
 * a Context, a logger and a MasterKey fetched on each get(). The MasterKey arrives as a finished
 * value, so any work to build it happens in its own provider before the module method starts.
 */
package com.dorsazo.ekoconnect.di;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.MasterKey;

import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class StorageModule_ProvideEncryptedSharedPrefsFactory implements Factory<SharedPreferences> {
  private final StorageModule module;

  private final Provider<Context> contextProvider;

  private final Provider<ECLogger> loggerProvider;

  /**
   * Source of the MasterKey that goes to the module along with the context. It is queried last,
   * after the context and the logger.
   */
  private final Provider<MasterKey> masterKeyProvider;

  private StorageModule_ProvideEncryptedSharedPrefsFactory(StorageModule module,
      Provider<Context> contextProvider, Provider<ECLogger> loggerProvider,
      Provider<MasterKey> masterKeyProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
    this.masterKeyProvider = masterKeyProvider;
  }

  @Override
  public SharedPreferences get() {
    return provideEncryptedSharedPrefs(module, contextProvider.get(), loggerProvider.get(), masterKeyProvider.get());
  }

  public static StorageModule_ProvideEncryptedSharedPrefsFactory create(StorageModule module,
      Provider<Context> contextProvider, Provider<ECLogger> loggerProvider,
      Provider<MasterKey> masterKeyProvider) {
    return new StorageModule_ProvideEncryptedSharedPrefsFactory(module, contextProvider, loggerProvider, masterKeyProvider);
  }

  public static SharedPreferences provideEncryptedSharedPrefs(StorageModule module, Context context,
      ECLogger logger, MasterKey masterKey) {
    // checkNotNullFromProvides turns a null return into a NullPointerException, so a null instance
    // is never handed out.
    return Preconditions.checkNotNullFromProvides(module.provideEncryptedSharedPrefs(context, logger, masterKey));
  }
}
