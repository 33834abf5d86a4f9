/*
 * Dagger factory that supplies an EDFilterCluster by calling the module's provideEDFilterCluster
 * each time get() runs; nothing is cached here. A null from the module is rejected by
 * checkNotNullFromProvides instead of reaching the object being injected.
 */
package com.dorsazo.library.di;

import com.dorsazo.library.EDFilterCluster;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AudioModule_ProvideEDFilterClusterFactory implements Factory<EDFilterCluster> {
  private final AudioModule module;

  public AudioModule_ProvideEDFilterClusterFactory(AudioModule module) {
    this.module = module;
  }

  @Override
  public EDFilterCluster get() {
    return provideEDFilterCluster(module);
  }

  public static AudioModule_ProvideEDFilterClusterFactory create(AudioModule module) {
    return new AudioModule_ProvideEDFilterClusterFactory(module);
  }

  public static EDFilterCluster provideEDFilterCluster(AudioModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideEDFilterCluster());
  }
}
