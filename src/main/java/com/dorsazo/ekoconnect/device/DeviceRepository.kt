package com.dorsazo.ekoconnect.device

import android.content.Context

import androidx.lifecycle.LiveData

/**
 * Interface for the Device Repository. Exposes LiveData<ECDevice> for discovered and connected
 * devices.
 */
interface DeviceRepository {
    /**
     * Emits one scanned device at a time, not a list; the value may be null.
     */
    val scannedDevicesLiveData: LiveData<ECDevice?>
    val connectedDeviceLiveData: LiveData<ECDevice?>
    fun startDeviceDiscovery(): Boolean
    fun stopDeviceDiscovery(): Boolean

    /** This just returns the latest live value stored in [connectedDeviceLiveData]. */
    fun connectedDevice(): ECDevice?

    /** If the connected device is recording, this returns true, else false. */
    fun isRecording(): Boolean

    /**
     * This returns false if BT permissions are denied - returns false if permissions are granted
     * but there is no last connected device available - true if connecting now.
     */
    fun connectToLastConnectedDevice(context: Context): Boolean
    /**
     * Returns true whether or not a last connected device existed to disconnect.
     */
    fun stopAutoConnectLastDevice(context: Context): Boolean
}
