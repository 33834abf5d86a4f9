package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDPeripheral;

/**
 * These callbacks report the physical link only; read the BLE state from the EDPeripheral itself.
 * failedToConnectToDevice takes the problem name before the peripheral, while deviceDidDisconnect
 * takes the peripheral first.
 */
@Deprecated
public interface EDPeripheralConnectListener {
    /**
     * Called when the physical device has successfully connected to the BLE transceiver. The actual status of the BLE connection can be
     * retrieved via the EDPeripheral instance.
     *
     * @param periperhal the EDPeripheral that is now connected.
     */
    void connectedToDevice(EDPeripheral periperhal);

    /**
     * Called when the physical device has disconnected to the BLE transceiver. The actual status of the BLE connection can be retrieved via
     * the EDPeripheral instance.
     *
     * @param peripheral the EDPeripheral that disconnected.
     * @param reason     the reason for the disconnection.
     */
    void deviceDidDisconnect(EDPeripheral peripheral, String reason);

    /**
     * Called when the physical device cannot connect to the BLE transceiver. This is usually called when something goes wrong during the
     * scan, connect and discover steps.
     *
     * @param problemName the name of the problem.
     * @param peripheral  the current EDPeripheral instance.
     * @param description a String that describes what the source of the problem is.
     */
    void failedToConnectToDevice(String problemName, EDPeripheral peripheral, String description);
}
