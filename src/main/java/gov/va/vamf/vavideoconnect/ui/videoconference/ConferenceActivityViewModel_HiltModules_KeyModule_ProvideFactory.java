/*
 * Serves KeyModule's constant true as a Dagger Factory. create returns one shared instance kept in
 * a nested holder class, which Java builds the first time create is called, and get boxes the
 * primitive result.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference;

import dagger.internal.Factory;

public final class ConferenceActivityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ConferenceActivityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ConferenceActivityViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ConferenceActivityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ConferenceActivityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
