/*
 * Builds E911FormViewModel instances in two stages. The constructor receives the VSIS, E911 and
 * participant-manager services, then three more dependencies are written into fields through
 * E911FormViewModel_MembersInjector's static setters. Each of the six Providers is queried once
 * per get() call, so every new ViewModel gets values drawn at its creation time. create() only
 * stores the providers, and nothing is resolved until get() runs.
 */
package gov.va.vamf.vavideoconnect.ui.e911;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.hilt.ResourcesProvider;
import gov.va.vamf.vavideoconnect.services.api.e911.E911Service;
import gov.va.vamf.vavideoconnect.services.api.location.LocationService;
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager;

public final class E911FormViewModel_Factory implements Factory<E911FormViewModel> {
  private final Provider<VsisService> vsisServiceProvider;

  private final Provider<E911Service> e911ServiceProvider;

  private final Provider<ParticipantManager> participantManagerProvider;

  private final Provider<ResourcesProvider> resourcesProvider;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<LocationService> locationServiceProvider;

  private E911FormViewModel_Factory(Provider<VsisService> vsisServiceProvider,
      Provider<E911Service> e911ServiceProvider,
      Provider<ParticipantManager> participantManagerProvider,
      Provider<ResourcesProvider> resourcesProvider, Provider<ConfigService> configServiceProvider,
      Provider<LocationService> locationServiceProvider) {
    this.vsisServiceProvider = vsisServiceProvider;
    this.e911ServiceProvider = e911ServiceProvider;
    this.participantManagerProvider = participantManagerProvider;
    this.resourcesProvider = resourcesProvider;
    this.configServiceProvider = configServiceProvider;
    this.locationServiceProvider = locationServiceProvider;
  }

  @Override
  public E911FormViewModel get() {
    // Constructor arguments are resolved first and the field setters run after construction, so
    // the ViewModel's constructor cannot see resourcesProvider, configService or locationService
    // yet.
    E911FormViewModel instance = newInstance(vsisServiceProvider.get(), e911ServiceProvider.get(), participantManagerProvider.get());
    E911FormViewModel_MembersInjector.injectResourcesProvider(instance, resourcesProvider.get());
    E911FormViewModel_MembersInjector.injectConfigService(instance, configServiceProvider.get());
    E911FormViewModel_MembersInjector.injectLocationService(instance, locationServiceProvider.get());
    return instance;
  }

  public static E911FormViewModel_Factory create(Provider<VsisService> vsisServiceProvider,
      Provider<E911Service> e911ServiceProvider,
      Provider<ParticipantManager> participantManagerProvider,
      Provider<ResourcesProvider> resourcesProvider, Provider<ConfigService> configServiceProvider,
      Provider<LocationService> locationServiceProvider) {
    return new E911FormViewModel_Factory(vsisServiceProvider, e911ServiceProvider, participantManagerProvider, resourcesProvider, configServiceProvider, locationServiceProvider);
  }

  /**
   * Creates the ViewModel with only its constructor dependencies; the three injected fields stay
   * unset unless a caller sets them afterwards.
   */
  public static E911FormViewModel newInstance(VsisService vsisService, E911Service e911Service,
      ParticipantManager participantManager) {
    return new E911FormViewModel(vsisService, e911Service, participantManager);
  }
}
