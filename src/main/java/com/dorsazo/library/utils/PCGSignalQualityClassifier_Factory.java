/*
 * Builds PCGSignalQualityClassifier objects for Dagger. get() constructs one from the completion
 * callback its provider returns, then sets its asset manager through the shared
 * SignalQualityClassifier injector. Each get() call queries both providers again and returns a new
 * object.
 */
package com.dorsazo.library.utils;

import android.content.res.AssetManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PCGSignalQualityClassifier_Factory implements Factory<PCGSignalQualityClassifier> {
  private final Provider<Function1<? super Boolean, Unit>> completionProvider;

  private final Provider<AssetManager> assetsProvider;

  public PCGSignalQualityClassifier_Factory(
      Provider<Function1<? super Boolean, Unit>> completionProvider,
      Provider<AssetManager> assetsProvider) {
    this.completionProvider = completionProvider;
    this.assetsProvider = assetsProvider;
  }

  @Override
  public PCGSignalQualityClassifier get() {
    PCGSignalQualityClassifier instance = newInstance(completionProvider.get());
    // The assets field is written only after the constructor returns, so the constructor cannot
    // see the asset manager.
    SignalQualityClassifier_MembersInjector.injectAssets(instance, assetsProvider.get());
    return instance;
  }

  public static PCGSignalQualityClassifier_Factory create(
      Provider<Function1<? super Boolean, Unit>> completionProvider,
      Provider<AssetManager> assetsProvider) {
    return new PCGSignalQualityClassifier_Factory(completionProvider, assetsProvider);
  }

  /**
   * Builds the object without setting assets, so any caller outside get() must inject the assets
   * itself.
   */
  public static PCGSignalQualityClassifier newInstance(Function1<? super Boolean, Unit> completion) {
    return new PCGSignalQualityClassifier(completion);
  }
}
