/*
 * Builds LiveStreamRepository instances for dependency injection. The factory holds six providers,
 * and get() resolves five of them when called: the auth repository, SharedPreferences, the tasker,
 * Moshi and the logger. It forwards the EkoConnectService provider itself, so the repository gets
 * a deferred handle to the network service instead of an instance. create() does the wiring, and
 * newInstance serves callers that already hold the resolved values.
 */
package com.dorsazo.ekoconnect.repo;

import android.content.SharedPreferences;

import com.dorsazo.ekoconnect.auth.AuthRepository;
import com.dorsazo.ekoconnect.network.EkoConnectService;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveStreamRepository_Factory implements Factory<LiveStreamRepository> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<EkoConnectService> ekoConnectServiceProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<ECLogger> loggerProvider;

  private LiveStreamRepository_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<EkoConnectService> ekoConnectServiceProvider,
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<Moshi> moshiProvider, Provider<ECLogger> loggerProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.ekoConnectServiceProvider = ekoConnectServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.ecTaskerProvider = ecTaskerProvider;
    this.moshiProvider = moshiProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public LiveStreamRepository get() {
    // Arguments follow the LiveStreamRepository constructor order: auth repository, service
    // provider, preferences, tasker, Moshi, logger. The service provider is not resolved here, so
    // this call does not itself create an EkoConnectService.
    return newInstance(authRepositoryProvider.get(), ekoConnectServiceProvider, sharedPreferencesProvider.get(), ecTaskerProvider.get(), moshiProvider.get(), loggerProvider.get());
  }

  public static LiveStreamRepository_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<EkoConnectService> ekoConnectServiceProvider,
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<Moshi> moshiProvider, Provider<ECLogger> loggerProvider) {
    return new LiveStreamRepository_Factory(authRepositoryProvider, ekoConnectServiceProvider, sharedPreferencesProvider, ecTaskerProvider, moshiProvider, loggerProvider);
  }

  /**
   * The service parameter is typed as javax.inject.Provider, so any provider of that interface can
   * be passed when the repository is built by hand.
   */
  public static LiveStreamRepository newInstance(AuthRepository authRepository,
      javax.inject.Provider<EkoConnectService> ekoConnectServiceProvider,
      SharedPreferences sharedPreferences, ECTasker ecTasker, Moshi moshi, ECLogger logger) {
    return new LiveStreamRepository(authRepository, ekoConnectServiceProvider, sharedPreferences, ecTasker, moshi, logger);
  }
}
