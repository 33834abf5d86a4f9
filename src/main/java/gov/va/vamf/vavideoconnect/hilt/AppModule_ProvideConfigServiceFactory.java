package gov.va.vamf.vavideoconnect.hilt;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import gov.va.vamf.vavideoconnect.services.config.ConfigService;

import javax.inject.Provider;

/**
 * Each get() asks the provider for a context and builds a new ConfigService through
 * ConfigServiceModule, where provideConfigService lives;
 * nothing is cached here.
 */
public final class AppModule_ProvideConfigServiceFactory implements Factory<ConfigService> {
  private final Provider<Context> appContextProvider;

  public AppModule_ProvideConfigServiceFactory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public ConfigService get() {
    return provideConfigService(appContextProvider.get());
  }

  public static AppModule_ProvideConfigServiceFactory create(Provider<Context> appContextProvider) {
    return new AppModule_ProvideConfigServiceFactory(appContextProvider);
  }

  public static ConfigService provideConfigService(Context appContext) {
    // Throws if ConfigServiceModule returns null, since this binding is not declared nullable.
    return Preconditions.checkNotNullFromProvides(ConfigServiceModule.INSTANCE.provideConfigService(appContext));
  }
}
