/*
 * Records the fully qualified InviteParticipantViewModel name that keys BindsModule's lazy map
 * entry in the ViewModel map.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant;

public final class InviteParticipantViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.inviteparticipant.InviteParticipantViewModel";

  static InviteParticipantViewModel keepFieldType;
}
