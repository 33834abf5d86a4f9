/*
 * Sets the vsisService field of an existing InviteParticipantViewModel from a held Provider.
 * InviteParticipantViewModel_Factory shares the static setter and calls it right after
 * construction.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService;

public final class InviteParticipantViewModel_MembersInjector implements MembersInjector<InviteParticipantViewModel> {
  private final Provider<VsisService> vsisServiceProvider;

  private InviteParticipantViewModel_MembersInjector(Provider<VsisService> vsisServiceProvider) {
    this.vsisServiceProvider = vsisServiceProvider;
  }

  @Override
  public void injectMembers(InviteParticipantViewModel instance) {
    // The provider is queried on every call, so injecting the same instance again reassigns the
    // field with whatever the provider now returns.
    injectVsisService(instance, vsisServiceProvider.get());
  }

  public static MembersInjector<InviteParticipantViewModel> create(
      Provider<VsisService> vsisServiceProvider) {
    return new InviteParticipantViewModel_MembersInjector(vsisServiceProvider);
  }

  /**
   * Direct field assignment requires vsisService to be visible within this package.
   */
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.inviteparticipant.InviteParticipantViewModel.vsisService")
  public static void injectVsisService(InviteParticipantViewModel instance,
      VsisService vsisService) {
    instance.vsisService = vsisService;
  }
}
