/*
 * Dagger factory that hands out the OkHttpClient from NetworkModule: create wraps a module, and
 * each get() calls the module's provider method again, with no caching here.
 */
package com.dorsazo.ekoconnect.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Supplies the OkHttpClient from NetworkModule.
 */
public final class NetworkModule_ProvideHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  private NetworkModule_ProvideHttpClientFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideHttpClient(module);
  }

  public static NetworkModule_ProvideHttpClientFactory create(NetworkModule module) {
    return new NetworkModule_ProvideHttpClientFactory(module);
  }

  /**
   * Throws if the module's provider returns null, so a null client never reaches the graph.
   */
  public static OkHttpClient provideHttpClient(NetworkModule module) {
    return Preconditions.checkNotNullFromProvides(module.provideHttpClient());
  }
}
