/*
 * Supplies KeyModule's true value as a Factory. create() always returns one shared instance, which
 * the holder class builds lazily on first use, and get() boxes the constant.
 */
package gov.va.vamf.vavideoconnect.ui.e911;

import dagger.internal.Factory;

public final class E911FormViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static E911FormViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return E911FormViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final E911FormViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new E911FormViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
