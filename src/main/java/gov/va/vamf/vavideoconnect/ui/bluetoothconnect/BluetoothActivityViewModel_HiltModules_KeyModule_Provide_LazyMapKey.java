/*
 * Pairs the view model's fully qualified class name, used as the lazy map key for the key-set
 * entry, with a static field of that type.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

public final class BluetoothActivityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothActivityViewModel";

  static BluetoothActivityViewModel keepFieldType;
}
