/*
 * Dagger factory for the key-set entry: get and provide both return the constant true from
 * KeyModule.provide. create hands back one shared instance held in a nested holder class, which
 * the JVM initializes lazily and thread-safely on first access.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

import dagger.internal.Factory;

public final class BluetoothActivityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BluetoothActivityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BluetoothActivityViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final BluetoothActivityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BluetoothActivityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
