/*
 * Dagger factory for the key-set entry, whose get and provide both return the constant true from
 * KeyModule.provide. create returns a single shared instance kept in a nested holder class that
 * the JVM initializes lazily on first access.
 */
package gov.va.vamf.vavideoconnect.ui.directchat;

import dagger.internal.Factory;

public final class DirectChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DirectChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DirectChatViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final DirectChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DirectChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
