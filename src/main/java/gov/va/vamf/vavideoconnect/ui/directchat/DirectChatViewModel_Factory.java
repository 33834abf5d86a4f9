/*
 * Creates DirectChatViewModel instances for Dagger from a single ParticipantManager provider.
 * create stores the provider, and get reads it and passes the value to newInstance, which calls
 * the view model's constructor. Because the provider is read on every get, sharing of the
 * participant manager is decided by its binding.
 */
package gov.va.vamf.vavideoconnect.ui.directchat;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager;

public final class DirectChatViewModel_Factory implements Factory<DirectChatViewModel> {
  private final Provider<ParticipantManager> participantManagerProvider;

  private DirectChatViewModel_Factory(Provider<ParticipantManager> participantManagerProvider) {
    this.participantManagerProvider = participantManagerProvider;
  }

  @Override
  public DirectChatViewModel get() {
    return newInstance(participantManagerProvider.get());
  }

  public static DirectChatViewModel_Factory create(
      Provider<ParticipantManager> participantManagerProvider) {
    return new DirectChatViewModel_Factory(participantManagerProvider);
  }

  public static DirectChatViewModel newInstance(ParticipantManager participantManager) {
    return new DirectChatViewModel(participantManager);
  }
}
