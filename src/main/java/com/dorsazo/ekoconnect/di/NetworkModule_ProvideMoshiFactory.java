/*
 * Dagger factory that hands out the Moshi instance from NetworkModule: create wraps a module, and
 * each get() calls the module's provider method again, with no caching here.
 */
package com.dorsazo.ekoconnect.di;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the Moshi instance from NetworkModule.
 */
public final class NetworkModule_ProvideMoshiFactory implements Factory<Moshi> {
  private final NetworkModule module;

  private NetworkModule_ProvideMoshiFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public Moshi get() {
    return provideMoshi(module);
  }

  public static NetworkModule_ProvideMoshiFactory create(NetworkModule module) {
    return new NetworkModule_ProvideMoshiFactory(module);
  }

  /**
   * Throws if the module's provider returns null, so a null Moshi never reaches the graph.
   */
  public static Moshi provideMoshi(NetworkModule module) {
    return Preconditions.checkNotNullFromProvides(module.provideMoshi());
  }
}
