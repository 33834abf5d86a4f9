/*
 * Supplies RecordingRepository instances by calling EkoModule.provideRecordingRepository with the
 * auth repository, Moshi, tasker and logger resolved on each get(). The EkoConnectService
 * dependency is the exception: its provider is passed through unresolved, so the module decides
 * when, and how many times, to fetch the service.
 */
package com.dorsazo.ekoconnect.di;

import com.dorsazo.ekoconnect.auth.AuthRepository;
import com.dorsazo.ekoconnect.network.EkoConnectService;
import com.dorsazo.ekoconnect.recording.RecordingRepository;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class EkoModule_ProvideRecordingRepositoryFactory implements Factory<RecordingRepository> {
  private final EkoModule module;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<EkoConnectService> ekoConnectServiceProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<ECLogger> loggerProvider;

  private EkoModule_ProvideRecordingRepositoryFactory(EkoModule module,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<EkoConnectService> ekoConnectServiceProvider, Provider<Moshi> moshiProvider,
      Provider<ECTasker> ecTaskerProvider, Provider<ECLogger> loggerProvider) {
    this.module = module;
    this.authRepositoryProvider = authRepositoryProvider;
    this.ekoConnectServiceProvider = ekoConnectServiceProvider;
    this.moshiProvider = moshiProvider;
    this.ecTaskerProvider = ecTaskerProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public RecordingRepository get() {
    // ekoConnectServiceProvider is passed without calling get(), so building a repository does not
    // by itself create an EkoConnectService. The other four providers are queried left to right
    // before the module runs.
    return provideRecordingRepository(module, authRepositoryProvider.get(), ekoConnectServiceProvider, moshiProvider.get(), ecTaskerProvider.get(), loggerProvider.get());
  }

  public static EkoModule_ProvideRecordingRepositoryFactory create(EkoModule module,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<EkoConnectService> ekoConnectServiceProvider, Provider<Moshi> moshiProvider,
      Provider<ECTasker> ecTaskerProvider, Provider<ECLogger> loggerProvider) {
    return new EkoModule_ProvideRecordingRepositoryFactory(module, authRepositoryProvider, ekoConnectServiceProvider, moshiProvider, ecTaskerProvider, loggerProvider);
  }

  /**
   * The service arrives as a javax.inject.Provider rather than as a value, and that is the type
   * the dagger.internal.Provider field is accepted as here. A null return from the module raises
   * NullPointerException.
   */
  public static RecordingRepository provideRecordingRepository(EkoModule module,
      AuthRepository authRepository, javax.inject.Provider<EkoConnectService> ekoConnectServiceProvider,
      Moshi moshi, ECTasker tasker, ECLogger logger) {
    return Preconditions.checkNotNullFromProvides(module.provideRecordingRepository(authRepository, ekoConnectServiceProvider, moshi, tasker, logger));
  }
}
