/*
 * Creates InviteParticipantViewModel with its no-argument constructor, then sets vsisService
 * through InviteParticipantViewModel_MembersInjector's static setter.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService;

public final class InviteParticipantViewModel_Factory implements Factory<InviteParticipantViewModel> {
  private final Provider<VsisService> vsisServiceProvider;

  private InviteParticipantViewModel_Factory(Provider<VsisService> vsisServiceProvider) {
    this.vsisServiceProvider = vsisServiceProvider;
  }

  @Override
  public InviteParticipantViewModel get() {
    // The VSIS service is assigned only after construction, so the constructor runs without it.
    // Each get() returns a new instance and queries the provider again.
    InviteParticipantViewModel instance = newInstance();
    InviteParticipantViewModel_MembersInjector.injectVsisService(instance, vsisServiceProvider.get());
    return instance;
  }

  public static InviteParticipantViewModel_Factory create(
      Provider<VsisService> vsisServiceProvider) {
    return new InviteParticipantViewModel_Factory(vsisServiceProvider);
  }

  public static InviteParticipantViewModel newInstance() {
    return new InviteParticipantViewModel();
  }
}
