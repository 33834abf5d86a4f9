package com.dorsazo.library.interfaces

import com.dorsazo.library.device.EDDevice

/**
 * Registered Observers with EDSDK in order to monitor the connections states of the stethoscopes.
 *
 */
@Deprecated("Please migrate to consuming the connection state from EDDevice.")
interface EDDeviceConnectListener {

    /**
     * After scanning is complete and the devices wants connect we notify the UI through this method.
     *
     * @param device Updated EDDevice object representing the connected stethoscope.
     */
    fun connectedToDevice(device: EDDevice)

    /**
     * Once the connected stethoscope disconnects we notify the UI through this method.
     *
     * @param device
     * Updated EDDevice object representing the connected stethoscope.
     * @param reason
     * it returns the reason for the failure.
     */
    fun deviceDidDisconnect(device: EDDevice, reason: String)

    /**
     * If the connection to the stethoscope fails, we notify the UI through this method.
     *
     * @param errorDescription
     * it returns the description of the failure.
     * @param device
     * Updated EDDevice object representing the connected stethoscope.
     * @param reason
     * it returns the reason for the failure.
     */
    fun failedToConnectToDevice(errorDescription: String, device: EDDevice, reason: String)
}
