/*
 * Builds the SDK's dependency graph. builder() returns a Builder that must be given a non-null
 * Application before build() creates the component with a fresh AppModule. The component wraps the
 * Application in an instance provider and derives a Context provider from it. That provider is
 * wrapped in DoubleCheck, so one Context serves the whole component. Only SignalQualityClassifier
 * gets fields set; its AssetManager is requested from the module on each injection.
 */
package com.dorsazo.library.di;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import com.dorsazo.library.EDLibCore;
import com.dorsazo.library.device.EDDevice;
import com.dorsazo.library.ota.EDOTAManager;
import com.dorsazo.library.utils.SignalQualityClassifier;
import com.dorsazo.library.utils.SignalQualityClassifier_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerEkoSdkComponent {
  private DaggerEkoSdkComponent() {
  }

  public static EkoSdkComponent.Builder builder() {
    return new Builder();
  }

  private static final class Builder implements EkoSdkComponent.Builder {
    private Application application;

    @Override
    public Builder application(Application application) {
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public EkoSdkComponent build() {
      // build() fails if application(...) was never called, because the Context and AssetManager
      // bindings both depend on the Application.
      Preconditions.checkBuilderRequirement(application, Application.class);
      return new EkoSdkComponentImpl(new AppModule(), application);
    }
  }

  private static final class EkoSdkComponentImpl implements EkoSdkComponent {
    private final EkoSdkComponentImpl ekoSdkComponentImpl = this;

    private final AppModule appModule;

    private Provider<Application> applicationProvider;

    private Provider<Context> provideContextProvider;

    private EkoSdkComponentImpl(AppModule appModuleParam, Application applicationParam) {
      this.appModule = appModuleParam;
      initialize(appModuleParam, applicationParam);
    }

    private AssetManager assetsAssetManager() {
      // The AssetManager itself is not cached: each call asks AppModule again, though the Context
      // passed in is the single memoized instance.
      return AppModule_ProvideAssetManagerFactory.provideAssetManager(appModule, provideContextProvider.get());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final AppModule appModuleParam, final Application applicationParam) {
      this.applicationProvider = InstanceFactory.create(applicationParam);
      // DoubleCheck memoizes the result, so the context factory runs at most once, on the first
      // get(). Later calls return that same Context.
      this.provideContextProvider = DoubleCheck.provider(AppModule_ProvideContextFactory.create(appModuleParam, applicationProvider));
    }

    /**
     * Injection for EDLibCore, EDDevice and EDOTAManager accepts the object and sets no fields.
     */
    @Override
    public void inject(EDLibCore edLibCore) {
    }

    @Override
    public void inject(EDDevice edDevice) {
    }

    @Override
    public void inject(EDOTAManager edotaManager) {
    }

    @Override
    public void inject(SignalQualityClassifier signalQualityClassifier) {
      injectSignalQualityClassifier(signalQualityClassifier);
    }

    /**
     * Sets the assets field through the generated members injector and returns the same instance
     * it was given.
     */
    private SignalQualityClassifier injectSignalQualityClassifier(
        SignalQualityClassifier instance) {
      SignalQualityClassifier_MembersInjector.injectAssets(instance, assetsAssetManager());
      return instance;
    }
  }
}
