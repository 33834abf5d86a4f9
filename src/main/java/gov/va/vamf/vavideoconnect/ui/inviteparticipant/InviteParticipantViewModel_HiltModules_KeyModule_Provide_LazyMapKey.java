/*
 * Records the fully qualified InviteParticipantViewModel name that keys KeyModule's lazy map entry
 * in the key set.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant;

public final class InviteParticipantViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.inviteparticipant.InviteParticipantViewModel";

  static InviteParticipantViewModel keepFieldType;
}
