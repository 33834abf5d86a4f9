/*
 * Contract the component implements so Hilt_BluetoothActivity can inject a BluetoothActivity.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

public interface BluetoothActivity_GeneratedInjector {
  void injectBluetoothActivity(BluetoothActivity bluetoothActivity);
}
