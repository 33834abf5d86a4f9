/*
 * Supplies a Retrofit.Builder from NetworkModule. Moshi is given to the module directly, but the
 * OkHttpClient arrives only behind a Lazy, so the client is not built until that Lazy is first
 * read.
 */
package com.dorsazo.ekoconnect.di;

import com.squareup.moshi.Moshi;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitBuilderFactory implements Factory<Retrofit.Builder> {
  private final NetworkModule module;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<Moshi> moshiProvider;

  private NetworkModule_ProvideRetrofitBuilderFactory(NetworkModule module,
      Provider<OkHttpClient> httpClientProvider, Provider<Moshi> moshiProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public Retrofit.Builder get() {
    // DoubleCheck.lazy wraps the client provider, so the first Lazy.get() calls the provider once
    // and later reads reuse that same client. A new Lazy is made on every factory get(), so this
    // reuse lasts only for the one builder it was passed to.
    return provideRetrofitBuilder(module, DoubleCheck.lazy(httpClientProvider), moshiProvider.get());
  }

  public static NetworkModule_ProvideRetrofitBuilderFactory create(NetworkModule module,
      Provider<OkHttpClient> httpClientProvider, Provider<Moshi> moshiProvider) {
    return new NetworkModule_ProvideRetrofitBuilderFactory(module, httpClientProvider, moshiProvider);
  }

  public static Retrofit.Builder provideRetrofitBuilder(NetworkModule module,
      Lazy<OkHttpClient> httpClientLazy, Moshi moshi) {
    return Preconditions.checkNotNullFromProvides(module.provideRetrofitBuilder(httpClientLazy, moshi));
  }
}
