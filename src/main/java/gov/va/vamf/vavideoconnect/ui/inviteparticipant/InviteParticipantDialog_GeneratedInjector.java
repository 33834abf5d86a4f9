/*
 * Declares one method that injects dependencies into an invite-participant dialog.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant;

public interface InviteParticipantDialog_GeneratedInjector {
  void injectInviteParticipantDialog(InviteParticipantDialog inviteParticipantDialog);
}
