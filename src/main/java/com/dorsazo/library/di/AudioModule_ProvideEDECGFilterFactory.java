/*
 * Dagger factory that supplies an EDECGFilter by calling the module's provideEDECGFilter on every
 * get(), with no caching here. The static helper passes the result through
 * checkNotNullFromProvides, so a null from the module fails immediately instead of being injected.
 */
package com.dorsazo.library.di;

import com.dorsazo.library.EDECGFilter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AudioModule_ProvideEDECGFilterFactory implements Factory<EDECGFilter> {
  private final AudioModule module;

  public AudioModule_ProvideEDECGFilterFactory(AudioModule module) {
    this.module = module;
  }

  @Override
  public EDECGFilter get() {
    return provideEDECGFilter(module);
  }

  public static AudioModule_ProvideEDECGFilterFactory create(AudioModule module) {
    return new AudioModule_ProvideEDECGFilterFactory(module);
  }

  public static EDECGFilter provideEDECGFilter(AudioModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideEDECGFilter());
  }
}
