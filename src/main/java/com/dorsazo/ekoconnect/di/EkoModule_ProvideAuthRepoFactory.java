/*
 * Adapts EkoModule.provideAuthRepo to Dagger's Factory interface, resolving the shared preferences
 * and logger on each get and checking that the module does not return null.
 */
package com.dorsazo.ekoconnect.di;

import android.content.SharedPreferences;

import com.dorsazo.ekoconnect.auth.AuthRepository;
import com.dorsazo.ekoconnect.network.EkoConnectService;
import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EkoModule_ProvideAuthRepoFactory implements Factory<AuthRepository> {
  private final EkoModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  // Unlike the other dependencies, this provider is handed to the module unresolved, so building
  // the repository does not itself create the web service; in the component each request made
  // through it builds a new service because that binding is not cached.
  private final Provider<EkoConnectService> ekoConnectServiceProvider;

  private final Provider<ECLogger> loggerProvider;

  private EkoModule_ProvideAuthRepoFactory(EkoModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<EkoConnectService> ekoConnectServiceProvider, Provider<ECLogger> loggerProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.ekoConnectServiceProvider = ekoConnectServiceProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public AuthRepository get() {
    return provideAuthRepo(module, sharedPreferencesProvider.get(), ekoConnectServiceProvider, loggerProvider.get());
  }

  public static EkoModule_ProvideAuthRepoFactory create(EkoModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<EkoConnectService> ekoConnectServiceProvider, Provider<ECLogger> loggerProvider) {
    return new EkoModule_ProvideAuthRepoFactory(module, sharedPreferencesProvider, ekoConnectServiceProvider, loggerProvider);
  }

  public static AuthRepository provideAuthRepo(EkoModule instance,
      SharedPreferences sharedPreferences,
      javax.inject.Provider<EkoConnectService> ekoConnectServiceProvider, ECLogger logger) {
    // Throws a NullPointerException instead of returning a null repository.
    return Preconditions.checkNotNullFromProvides(instance.provideAuthRepo(sharedPreferences, ekoConnectServiceProvider, logger));
  }
}
