/*
 * Builds PulseDelegate objects for Dagger. get() pulls one Pulse, one ConfigService and one
 * ResourcesProvider from the stored providers and passes them to the constructor through
 * newInstance. The constructor is private, so create() is the only way to obtain this factory.
 * Every get() call asks each provider again, so whether instances are shared depends on how those
 * providers are scoped.
 */
package gov.va.vamf.vavideoconnect.pulse;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.mobile.vamf.pulse.client.Pulse;
import gov.va.vamf.vavideoconnect.hilt.ResourcesProvider;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;

public final class PulseDelegate_Factory implements Factory<PulseDelegate> {
  private final Provider<Pulse> pulseProvider;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<ResourcesProvider> resourcesProvider;

  private PulseDelegate_Factory(Provider<Pulse> pulseProvider,
      Provider<ConfigService> configServiceProvider,
      Provider<ResourcesProvider> resourcesProvider) {
    this.pulseProvider = pulseProvider;
    this.configServiceProvider = configServiceProvider;
    this.resourcesProvider = resourcesProvider;
  }

  @Override
  public PulseDelegate get() {
    // Arguments are resolved in constructor order: pulse, then config service, then resources.
    return newInstance(pulseProvider.get(), configServiceProvider.get(), resourcesProvider.get());
  }

  public static PulseDelegate_Factory create(Provider<Pulse> pulseProvider,
      Provider<ConfigService> configServiceProvider,
      Provider<ResourcesProvider> resourcesProvider) {
    return new PulseDelegate_Factory(pulseProvider, configServiceProvider, resourcesProvider);
  }

  public static PulseDelegate newInstance(Pulse pulse, ConfigService configService,
      ResourcesProvider resourcesProvider) {
    return new PulseDelegate(pulse, configService, resourcesProvider);
  }
}
