/*
 * Defines the log tag shared by the Bluetooth manager's log calls.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

const val BT_MANAGER_TAG = "BluetoothManager"
