/*
 * Sets the asset manager on an ECGSignalQualityClassifier that already exists. It passes the
 * provider's value to the shared SignalQualityClassifier injector, which does the actual field
 * write.
 */
package com.dorsazo.library.utils;

import android.content.res.AssetManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ECGSignalQualityClassifier_MembersInjector implements MembersInjector<ECGSignalQualityClassifier> {
  private final Provider<AssetManager> assetsProvider;

  public ECGSignalQualityClassifier_MembersInjector(Provider<AssetManager> assetsProvider) {
    this.assetsProvider = assetsProvider;
  }

  public static MembersInjector<ECGSignalQualityClassifier> create(
      Provider<AssetManager> assetsProvider) {
    return new ECGSignalQualityClassifier_MembersInjector(assetsProvider);
  }

  @Override
  public void injectMembers(ECGSignalQualityClassifier instance) {
    // The provider is queried on every call, so each injection takes whatever AssetManager the
    // provider supplies at that moment.
    SignalQualityClassifier_MembersInjector.injectAssets(instance, assetsProvider.get());
  }
}
