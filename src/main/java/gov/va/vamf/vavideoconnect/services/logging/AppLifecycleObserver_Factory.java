/*
 * Creates AppLifecycleObserver instances for Dagger from a Context provider and a ConfigService
 * provider. get() resolves both on every call and passes them to the constructor through
 * newInstance, context first. The constructor is private, so create() is the public entry point.
 */
package gov.va.vamf.vavideoconnect.services.logging;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.config.ConfigService;

public final class AppLifecycleObserver_Factory implements Factory<AppLifecycleObserver> {
  private final Provider<Context> contextProvider;

  private final Provider<ConfigService> configServiceProvider;

  private AppLifecycleObserver_Factory(Provider<Context> contextProvider,
      Provider<ConfigService> configServiceProvider) {
    this.contextProvider = contextProvider;
    this.configServiceProvider = configServiceProvider;
  }

  @Override
  public AppLifecycleObserver get() {
    // Each call yields a new observer; the providers decide whether the context and config service
    // are shared between observers.
    return newInstance(contextProvider.get(), configServiceProvider.get());
  }

  public static AppLifecycleObserver_Factory create(Provider<Context> contextProvider,
      Provider<ConfigService> configServiceProvider) {
    return new AppLifecycleObserver_Factory(contextProvider, configServiceProvider);
  }

  public static AppLifecycleObserver newInstance(Context context, ConfigService configService) {
    return new AppLifecycleObserver(context, configService);
  }
}
