/*
 * Holds the two status labels that the Peripheral.connected setter writes into status.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

enum class PeripheralStatus(val text: String) {
    CONNECTED("Connected"),
    DISCONNECTED("Disconnected");
}
