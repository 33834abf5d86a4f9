/*
 * Sets the five injected fields of a ConferenceActivityViewModel that is already constructed: VSIS
 * service, config service, request queue, pulse delegate and participant manager. injectMembers
 * fetches one value from each provider and assigns them in that fixed order. The static inject
 * methods each do one assignment, and ConferenceActivityViewModel_Factory calls them right after
 * the constructor runs. Context is not handled here because it goes through the constructor
 * instead.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference;

import com.android.volley.RequestQueue;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.pulse.PulseDelegate;
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager;

public final class ConferenceActivityViewModel_MembersInjector implements MembersInjector<ConferenceActivityViewModel> {
  /**
   * Each provider is asked once per injectMembers call. If a provider is unscoped, injecting the
   * same instance twice replaces the fields with new objects.
   */
  private final Provider<VsisService> vsisServiceProvider;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<RequestQueue> requestQueueProvider;

  private final Provider<PulseDelegate> pulseProvider;

  private final Provider<ParticipantManager> participantManagerProvider;

  private ConferenceActivityViewModel_MembersInjector(
      Provider<VsisService> vsisServiceProvider, Provider<ConfigService> configServiceProvider,
      Provider<RequestQueue> requestQueueProvider, Provider<PulseDelegate> pulseProvider,
      Provider<ParticipantManager> participantManagerProvider) {
    this.vsisServiceProvider = vsisServiceProvider;
    this.configServiceProvider = configServiceProvider;
    this.requestQueueProvider = requestQueueProvider;
    this.pulseProvider = pulseProvider;
    this.participantManagerProvider = participantManagerProvider;
  }

  /**
   * On a view model built by ConferenceActivityViewModel_Factory, this repeats assignments the
   * factory has already made.
   */
  @Override
  public void injectMembers(ConferenceActivityViewModel instance) {
    injectVsisService(instance, vsisServiceProvider.get());
    injectConfigService(instance, configServiceProvider.get());
    injectRequestQueue(instance, requestQueueProvider.get());
    injectPulse(instance, pulseProvider.get());
    injectParticipantManager(instance, participantManagerProvider.get());
  }

  /**
   * Only stores the providers; none is called until injectMembers runs.
   */
  public static MembersInjector<ConferenceActivityViewModel> create(
      Provider<VsisService> vsisServiceProvider, Provider<ConfigService> configServiceProvider,
      Provider<RequestQueue> requestQueueProvider, Provider<PulseDelegate> pulseProvider,
      Provider<ParticipantManager> participantManagerProvider) {
    return new ConferenceActivityViewModel_MembersInjector(vsisServiceProvider, configServiceProvider, requestQueueProvider, pulseProvider, participantManagerProvider);
  }

  /**
   * Each inject method writes straight to a field on the instance, so that field must not be
   * private. A null value is stored without a check, and the annotation names the target field in
   * full.
   */
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel.vsisService")
  public static void injectVsisService(ConferenceActivityViewModel instance,
      VsisService vsisService) {
    instance.vsisService = vsisService;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel.configService")
  public static void injectConfigService(ConferenceActivityViewModel instance,
      ConfigService configService) {
    instance.configService = configService;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel.requestQueue")
  public static void injectRequestQueue(ConferenceActivityViewModel instance,
      RequestQueue requestQueue) {
    instance.requestQueue = requestQueue;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel.pulse")
  public static void injectPulse(ConferenceActivityViewModel instance, PulseDelegate pulse) {
    instance.pulse = pulse;
  }

  /**
   * Here the participant manager is a field, whereas VersionAwarenessViewModel receives it through
   * its constructor.
   */
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel.participantManager")
  public static void injectParticipantManager(ConferenceActivityViewModel instance,
      ParticipantManager participantManager) {
    instance.participantManager = participantManager;
  }
}
