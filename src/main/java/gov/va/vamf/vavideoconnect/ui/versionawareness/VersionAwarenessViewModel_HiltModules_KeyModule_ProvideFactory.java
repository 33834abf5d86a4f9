/*
 * Serves KeyModule's constant true as a Dagger Factory. create returns one shared instance kept in
 * a nested holder class, which Java builds the first time create is called, and get boxes the
 * primitive result.
 */
package gov.va.vamf.vavideoconnect.ui.versionawareness;

import dagger.internal.Factory;

public final class VersionAwarenessViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static VersionAwarenessViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return VersionAwarenessViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final VersionAwarenessViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VersionAwarenessViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
