/*
 * Lists each supported device with its display label, the advertised-name prefix that
 * createPeripheral matches, and the service UUID used for scanning and data reads.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

enum class PeripheralType(val displayName: String, val deviceName: String, val serviceId: String) {
    PULSE_OXIMETER("Pulse Oximeter", "Nonin", "46A970E0-0D5F-11E2-8B5E-0002A5D5C51B"),
    THERMOMETER("Thermometer", "FORA", "00001809-0000-1000-8000-00805f9b34fb"),
    BLOOD_PRESSURE("Blood Pressure", "A&D_UA-651BLE", "00001810-0000-1000-8000-00805f9b34fb"),
    SCALE("Weight", "A&D_UC-352BLE", "0000181d-0000-1000-8000-00805f9b34fb"),
    STETHOSCOPE("Stethoscope", "Eko", "");
}
