/*
 * Contract the component implements to inject the fields of a BluetoothList.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

public interface BluetoothList_GeneratedInjector {
  void injectBluetoothList(BluetoothList bluetoothList);
}
