/*
 * Dagger factory for KeyModule's key-set entry: get() boxes the true returned by
 * KeyModule.provide(), and create() hands back one shared instance.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

import dagger.internal.Factory;

public final class LaunchActivityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LaunchActivityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LaunchActivityViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building the shared instance until create() is first called.
   */
  private static final class InstanceHolder {
    static final LaunchActivityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LaunchActivityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
