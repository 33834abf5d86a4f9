/*
 * Supplies ECAuthRepository instances from three providers. get resolves the shared preferences
 * and the logger at once, but passes the EkoConnectService provider through unresolved, so the
 * repository itself decides when to obtain the service.
 */
package com.dorsazo.ekoconnect.auth;

import android.content.SharedPreferences;

import com.dorsazo.ekoconnect.network.EkoConnectService;
import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ECAuthRepository_Factory implements Factory<ECAuthRepository> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<EkoConnectService> ekoConnectServiceProvider;

  private final Provider<ECLogger> loggerProvider;

  private ECAuthRepository_Factory(Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<EkoConnectService> ekoConnectServiceProvider, Provider<ECLogger> loggerProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.ekoConnectServiceProvider = ekoConnectServiceProvider;
    this.loggerProvider = loggerProvider;
  }

  /**
   * No repository is cached, so every call builds a new one. The service provider is handed over
   * as an object rather than a resolved value, which defers creating the service past
   * construction.
   */
  @Override
  public ECAuthRepository get() {
    return newInstance(sharedPreferencesProvider.get(), ekoConnectServiceProvider, loggerProvider.get());
  }

  public static ECAuthRepository_Factory create(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<EkoConnectService> ekoConnectServiceProvider, Provider<ECLogger> loggerProvider) {
    return new ECAuthRepository_Factory(sharedPreferencesProvider, ekoConnectServiceProvider, loggerProvider);
  }

  /**
   * The parameter is typed as javax.inject.Provider, which the dagger.internal.Provider field
   * satisfies, so callers outside Dagger can pass any standard provider here.
   */
  public static ECAuthRepository newInstance(SharedPreferences sharedPreferences,
      javax.inject.Provider<EkoConnectService> ekoConnectServiceProvider, ECLogger logger) {
    return new ECAuthRepository(sharedPreferences, ekoConnectServiceProvider, logger);
  }
}
