/*
 * Pairs the view model's fully qualified class name, used as the lazy map key for the bind entry,
 * with a static field typed as that class.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

public final class BluetoothActivityViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothActivityViewModel";

  static BluetoothActivityViewModel keepFieldType;
}
