/*
 * Dagger factory that builds EDLibCore through DeviceModule. Each get pulls a Context from
 * contextProvider and forwards it to the module's provideEDLibCore.
 */
package com.dorsazo.library.di;

import android.content.Context;

import com.dorsazo.library.EDLibCore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DeviceModule_ProvideEDLibCoreFactory implements Factory<EDLibCore> {
  private final DeviceModule module;

  private final Provider<Context> contextProvider;

  public DeviceModule_ProvideEDLibCoreFactory(DeviceModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public EDLibCore get() {
    return provideEDLibCore(module, contextProvider.get());
  }

  public static DeviceModule_ProvideEDLibCoreFactory create(DeviceModule module,
      Provider<Context> contextProvider) {
    return new DeviceModule_ProvideEDLibCoreFactory(module, contextProvider);
  }

  public static EDLibCore provideEDLibCore(DeviceModule instance, Context context) {
    // A null result from the module fails here with a NullPointerException rather than reaching
    // the injection site.
    return Preconditions.checkNotNullFromProvides(instance.provideEDLibCore(context));
  }
}
