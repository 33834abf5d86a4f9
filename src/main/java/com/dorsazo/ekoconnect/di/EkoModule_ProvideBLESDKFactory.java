/*
 * Adapts EkoModule.provideBLESDK to Dagger's Factory interface, building the EDLibCore object from
 * the application Context.
 */
package com.dorsazo.ekoconnect.di;

import android.content.Context;

import com.dorsazo.library.EDLibCore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EkoModule_ProvideBLESDKFactory implements Factory<EDLibCore> {
  private final EkoModule module;

  private final Provider<Context> appContextProvider;

  private EkoModule_ProvideBLESDKFactory(EkoModule module, Provider<Context> appContextProvider) {
    this.module = module;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public EDLibCore get() {
    // Calls the module on every get; the component wraps this factory in DoubleCheck, so a single
    // EDLibCore is shared, and the device repository is its only consumer there. A null result is
    // rejected with a NullPointerException.
    return provideBLESDK(module, appContextProvider.get());
  }

  public static EkoModule_ProvideBLESDKFactory create(EkoModule module,
      Provider<Context> appContextProvider) {
    return new EkoModule_ProvideBLESDKFactory(module, appContextProvider);
  }

  public static EDLibCore provideBLESDK(EkoModule instance, Context appContext) {
    return Preconditions.checkNotNullFromProvides(instance.provideBLESDK(appContext));
  }
}
