/*
 * Supplies KeyModule's constant true as a Factory for InviteParticipantViewModel. create() always
 * hands back one shared instance, which the nested holder class builds lazily on first access, and
 * get() boxes the value.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant;

import dagger.internal.Factory;

public final class InviteParticipantViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InviteParticipantViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InviteParticipantViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final InviteParticipantViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InviteParticipantViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
