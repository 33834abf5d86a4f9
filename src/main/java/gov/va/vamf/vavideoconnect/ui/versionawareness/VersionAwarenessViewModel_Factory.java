/*
 * Builds VersionAwarenessViewModel objects. The participant manager is passed to the constructor,
 * and the VSIS service and config are then written into the new object's fields through the static
 * methods of VersionAwarenessViewModel_MembersInjector. Each call to get asks all three providers
 * again, so whether instances are shared depends on those providers' scopes.
 */
package gov.va.vamf.vavideoconnect.ui.versionawareness;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager;

public final class VersionAwarenessViewModel_Factory implements Factory<VersionAwarenessViewModel> {
  private final Provider<ParticipantManager> participantManagerProvider;

  private final Provider<VsisService> serviceProvider;

  private final Provider<ConfigService> configProvider;

  private VersionAwarenessViewModel_Factory(
      Provider<ParticipantManager> participantManagerProvider,
      Provider<VsisService> serviceProvider,
      Provider<ConfigService> configProvider) {
    this.participantManagerProvider = participantManagerProvider;
    this.serviceProvider = serviceProvider;
    this.configProvider = configProvider;
  }

  @Override
  public VersionAwarenessViewModel get() {
    // Construction comes first because the two field writes need an object to write to, which
    // means the view model's constructor runs before service and config are set and cannot use
    // them.
    VersionAwarenessViewModel instance = newInstance(participantManagerProvider.get());
    VersionAwarenessViewModel_MembersInjector.injectService(instance, serviceProvider.get());
    VersionAwarenessViewModel_MembersInjector.injectConfig(instance, configProvider.get());
    return instance;
  }

  public static VersionAwarenessViewModel_Factory create(
      Provider<ParticipantManager> participantManagerProvider,
      Provider<VsisService> serviceProvider,
      Provider<ConfigService> configProvider) {
    return new VersionAwarenessViewModel_Factory(
        participantManagerProvider, serviceProvider, configProvider);
  }

  /**
   * Only the constructor runs here, so the returned object does not yet have service or config set
   * by this method.
   */
  public static VersionAwarenessViewModel newInstance(ParticipantManager participantManager) {
    return new VersionAwarenessViewModel(participantManager);
  }
}
