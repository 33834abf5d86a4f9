/*
 * Builds ParticipantManagerService, which takes no dependencies. create() hands out one shared
 * factory held in InstanceHolder, but each get() still constructs a new service.
 */
package gov.va.vamf.vavideoconnect.services.videoconference.participant;

import dagger.internal.Factory;

public final class ParticipantManagerService_Factory implements Factory<ParticipantManagerService> {
  @Override
  public ParticipantManagerService get() {
    return newInstance();
  }

  public static ParticipantManagerService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ParticipantManagerService newInstance() {
    return new ParticipantManagerService();
  }

  /**
   * The holder class delays creating the shared factory until create() first touches it.
   */
  private static final class InstanceHolder {
    static final ParticipantManagerService_Factory INSTANCE = new ParticipantManagerService_Factory();
  }
}
