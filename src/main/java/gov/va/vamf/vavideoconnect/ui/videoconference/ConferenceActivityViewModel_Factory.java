/*
 * Builds ConferenceActivityViewModel objects. The Android Context is the only constructor
 * argument, and the VSIS service, config service, Volley request queue, pulse delegate and
 * participant manager are then written into the new object's fields. get calls all six providers
 * on every call, so each view model receives whatever instances those providers' scopes yield. The
 * field writes reuse the static helpers of ConferenceActivityViewModel_MembersInjector, so
 * construction and later member injection share one assignment path.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference;

import android.content.Context;

import com.android.volley.RequestQueue;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.pulse.PulseDelegate;
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager;

public final class ConferenceActivityViewModel_Factory implements Factory<ConferenceActivityViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<VsisService> vsisServiceProvider;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<RequestQueue> requestQueueProvider;

  private final Provider<PulseDelegate> pulseProvider;

  private final Provider<ParticipantManager> participantManagerProvider;

  private ConferenceActivityViewModel_Factory(Provider<Context> contextProvider,
      Provider<VsisService> vsisServiceProvider, Provider<ConfigService> configServiceProvider,
      Provider<RequestQueue> requestQueueProvider, Provider<PulseDelegate> pulseProvider,
      Provider<ParticipantManager> participantManagerProvider) {
    this.contextProvider = contextProvider;
    this.vsisServiceProvider = vsisServiceProvider;
    this.configServiceProvider = configServiceProvider;
    this.requestQueueProvider = requestQueueProvider;
    this.pulseProvider = pulseProvider;
    this.participantManagerProvider = participantManagerProvider;
  }

  @Override
  public ConferenceActivityViewModel get() {
    // Only the context reaches the constructor; the other five fields are set after it returns, so
    // constructor code sees them unset.
    ConferenceActivityViewModel instance = newInstance(contextProvider.get());
    // The order of these lines fixes the order in which dependencies are fetched. If a provider
    // throws, the partly filled instance is never returned.
    ConferenceActivityViewModel_MembersInjector.injectVsisService(instance, vsisServiceProvider.get());
    ConferenceActivityViewModel_MembersInjector.injectConfigService(instance, configServiceProvider.get());
    ConferenceActivityViewModel_MembersInjector.injectRequestQueue(instance, requestQueueProvider.get());
    ConferenceActivityViewModel_MembersInjector.injectPulse(instance, pulseProvider.get());
    ConferenceActivityViewModel_MembersInjector.injectParticipantManager(instance, participantManagerProvider.get());
    return instance;
  }

  public static ConferenceActivityViewModel_Factory create(Provider<Context> contextProvider,
      Provider<VsisService> vsisServiceProvider, Provider<ConfigService> configServiceProvider,
      Provider<RequestQueue> requestQueueProvider, Provider<PulseDelegate> pulseProvider,
      Provider<ParticipantManager> participantManagerProvider) {
    // Each parameter has a distinct Provider type, so passing them in the wrong order fails to
    // compile rather than misbinding at runtime.
    return new ConferenceActivityViewModel_Factory(contextProvider, vsisServiceProvider, configServiceProvider, requestQueueProvider, pulseProvider, participantManagerProvider);
  }

  /**
   * Used alone, this gives a view model with none of the five injected fields set.
   */
  public static ConferenceActivityViewModel newInstance(Context context) {
    return new ConferenceActivityViewModel(context);
  }
}
