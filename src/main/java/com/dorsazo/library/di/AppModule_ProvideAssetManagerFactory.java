/*
 * Dagger factory that obtains an AssetManager from AppModule. Each get asks contextProvider for a
 * fresh Context and passes it to the module's provideAssetManager.
 */
package com.dorsazo.library.di;

import android.content.Context;
import android.content.res.AssetManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideAssetManagerFactory implements Factory<AssetManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideAssetManagerFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AssetManager get() {
    return provideAssetManager(module, contextProvider.get());
  }

  public static AppModule_ProvideAssetManagerFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideAssetManagerFactory(module, contextProvider);
  }

  public static AssetManager provideAssetManager(AppModule instance, Context context) {
    // Throws a NullPointerException if the module method returns null, instead of injecting a null
    // AssetManager.
    return Preconditions.checkNotNullFromProvides(instance.provideAssetManager(context));
  }
}
