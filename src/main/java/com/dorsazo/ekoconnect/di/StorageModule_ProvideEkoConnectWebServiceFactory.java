/*
 * Supplies the EkoConnectService by giving StorageModule.provideEkoConnectWebService a
 * Retrofit.Builder and a SharedPreferences instance, both fetched from providers on each get().
 * The factory keeps no service, so every get() runs the module method again.
 */
package com.dorsazo.ekoconnect.di;

import android.content.SharedPreferences;

import com.dorsazo.ekoconnect.network.EkoConnectService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class StorageModule_ProvideEkoConnectWebServiceFactory implements Factory<EkoConnectService> {
  private final StorageModule module;

  private final Provider<Retrofit.Builder> retrofitBuilderProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private StorageModule_ProvideEkoConnectWebServiceFactory(StorageModule module,
      Provider<Retrofit.Builder> retrofitBuilderProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.retrofitBuilderProvider = retrofitBuilderProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public EkoConnectService get() {
    // The builder is fetched first, then the preferences. If either provider throws, the module
    // method is not reached.
    return provideEkoConnectWebService(module, retrofitBuilderProvider.get(), sharedPreferencesProvider.get());
  }

  public static StorageModule_ProvideEkoConnectWebServiceFactory create(StorageModule module,
      Provider<Retrofit.Builder> retrofitBuilderProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new StorageModule_ProvideEkoConnectWebServiceFactory(module, retrofitBuilderProvider, sharedPreferencesProvider);
  }

  public static EkoConnectService provideEkoConnectWebService(StorageModule module,
      Retrofit.Builder retrofitBuilder, SharedPreferences sharedPreferences) {
    // A null service from the module becomes a NullPointerException instead of being returned.
    return Preconditions.checkNotNullFromProvides(module.provideEkoConnectWebService(retrofitBuilder, sharedPreferences));
  }
}
