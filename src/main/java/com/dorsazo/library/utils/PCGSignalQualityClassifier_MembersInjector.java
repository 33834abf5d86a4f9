/*
 * Sets the asset manager on a PCGSignalQualityClassifier that already exists. It passes the
 * provider's value to the shared SignalQualityClassifier injector, which does the actual field
 * write.
 */
package com.dorsazo.library.utils;

import android.content.res.AssetManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class PCGSignalQualityClassifier_MembersInjector implements MembersInjector<PCGSignalQualityClassifier> {
  private final Provider<AssetManager> assetsProvider;

  public PCGSignalQualityClassifier_MembersInjector(Provider<AssetManager> assetsProvider) {
    this.assetsProvider = assetsProvider;
  }

  public static MembersInjector<PCGSignalQualityClassifier> create(
      Provider<AssetManager> assetsProvider) {
    return new PCGSignalQualityClassifier_MembersInjector(assetsProvider);
  }

  @Override
  public void injectMembers(PCGSignalQualityClassifier instance) {
    // The provider is queried on every call, so each injection takes whatever AssetManager the
    // provider supplies at that moment.
    SignalQualityClassifier_MembersInjector.injectAssets(instance, assetsProvider.get());
  }
}
