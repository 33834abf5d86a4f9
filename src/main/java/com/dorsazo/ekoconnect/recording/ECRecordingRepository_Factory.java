/*
 * Builds ECRecordingRepository instances for dependency injection. get() resolves the auth
 * repository, Moshi, the tasker and the logger when it is called. It passes the EkoConnectService
 * provider through unresolved, so the repository receives a handle it can query later rather than
 * a ready service object. create() wraps the providers, and newInstance builds the repository
 * directly from values the caller has already resolved.
 */
package com.dorsazo.ekoconnect.recording;

import com.dorsazo.ekoconnect.auth.AuthRepository;
import com.dorsazo.ekoconnect.network.EkoConnectService;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ECRecordingRepository_Factory implements Factory<ECRecordingRepository> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<EkoConnectService> connectServiceProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<ECLogger> loggerProvider;

  private ECRecordingRepository_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<EkoConnectService> connectServiceProvider, Provider<Moshi> moshiProvider,
      Provider<ECTasker> ecTaskerProvider, Provider<ECLogger> loggerProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.connectServiceProvider = connectServiceProvider;
    this.moshiProvider = moshiProvider;
    this.ecTaskerProvider = ecTaskerProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ECRecordingRepository get() {
    // connectServiceProvider is handed over as is, without get(). This compiles because its type
    // is assignable to the javax.inject.Provider that newInstance expects, and it leaves the
    // service lookup to the repository.
    return newInstance(authRepositoryProvider.get(), connectServiceProvider, moshiProvider.get(), ecTaskerProvider.get(), loggerProvider.get());
  }

  public static ECRecordingRepository_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<EkoConnectService> connectServiceProvider, Provider<Moshi> moshiProvider,
      Provider<ECTasker> ecTaskerProvider, Provider<ECLogger> loggerProvider) {
    return new ECRecordingRepository_Factory(authRepositoryProvider, connectServiceProvider, moshiProvider, ecTaskerProvider, loggerProvider);
  }

  public static ECRecordingRepository newInstance(AuthRepository authRepository,
      javax.inject.Provider<EkoConnectService> connectServiceProvider, Moshi moshi, ECTasker ecTasker,
      ECLogger logger) {
    return new ECRecordingRepository(authRepository, connectServiceProvider, moshi, ecTasker, logger);
  }
}
