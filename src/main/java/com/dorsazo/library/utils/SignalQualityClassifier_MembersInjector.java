/*
 * Fills the assets field of a SignalQualityClassifier from a Dagger provider. The static
 * injectAssets method is reused by the ECG and PCG factories and injectors, so both classifier
 * types get their asset manager through this single write.
 */
package com.dorsazo.library.utils;

import android.content.res.AssetManager;

import com.dorsazo.library.di.qualifier.Assets;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

public final class SignalQualityClassifier_MembersInjector implements MembersInjector<SignalQualityClassifier> {
  private final Provider<AssetManager> assetsProvider;

  public SignalQualityClassifier_MembersInjector(Provider<AssetManager> assetsProvider) {
    this.assetsProvider = assetsProvider;
  }

  public static MembersInjector<SignalQualityClassifier> create(
      Provider<AssetManager> assetsProvider) {
    return new SignalQualityClassifier_MembersInjector(assetsProvider);
  }

  @Override
  public void injectMembers(SignalQualityClassifier instance) {
    injectAssets(instance, assetsProvider.get());
  }

  @Assets
  @InjectedFieldSignature("com.dorsazo.library.utils.SignalQualityClassifier.assets")
  public static void injectAssets(SignalQualityClassifier instance, AssetManager assets) {
    // This is a direct field write, so assets must be accessible from this package and cannot be
    // private.
    instance.assets = assets;
  }
}
