/*
 * Drops live Bluetooth connections of bonded devices whose names match either of two fragments,
 * and reports whether the pass should be retried. sanitizeBluetoothConnections checks permission
 * and adapter state, then reads each bonded device's connected state by reflection. For each match
 * it opens a GATT link, and the callback from getBluetoothGattCallback tears that link down. The
 * return value is settled before any callback runs.
 */
package com.dorsazo.ekoconnect.device

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

import com.dorsazo.ekoconnect.utils.ECLogger

import javax.inject.Inject

/**
 * Sanitizes Bluetooth Connections when requested via [sanitizeBluetoothConnections].
 * Returns true if sanitizing was done or there is nothing to sanitize, false if it should be tried again.
 * If the device contains "Eko Core" or "Core 500" in its name, and a bonded bluetooth connection
 * is connected, then a GATT connection is opened to disconnect and close it.
 * Use this method when it seems connections are interfering with Eko Connect's functionality.
 */
class ECBluetoothConnectionSanitizer @Inject constructor(
    private val context: Context,
    private val logger: ECLogger
) : BluetoothConnectionSanitizer {
    /**
     * Returns false for states worth retrying: no connect permission, Bluetooth off, or a failed
     * reflective lookup. Returns true when there is no adapter or every bonded device was checked.
     * True only means links were requested, not that they are already gone.
     */
    override fun sanitizeBluetoothConnections(): Boolean {
        val result: Boolean
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            logger.debug(TAG, "No bluetooth permissions - cannot sanitize. Try again when permissions are available.")
            return false
        }
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled) {
                logger.debug(TAG,"Bluetooth not enabled - nothing to sanitize. Try again later.")
                result = false
            } else {
                logger.debug(TAG,"Sanitizing bluetooth connections")
                val bondedDevices = bluetoothAdapter.bondedDevices
                for (device in bondedDevices) {
                    try {
                        // isConnected is looked up by reflection on the runtime class. If it is
                        // absent, getMethod throws NoSuchMethodException, the whole pass returns
                        // false and later devices are left unchecked.
                        val isConnectedFn = device.javaClass.getMethod("isConnected")
                        // invoke returns Any?, so a null result is turned into the same exception
                        // to share that failure path; a non-null result is compared by its string
                        // form below.
                        val isConnected = isConnectedFn.invoke(device) ?: throw NoSuchMethodException()
                        logger.debug(TAG,"device $device, name '${device.name}', connected $isConnected")
                        // orEmpty turns a null name into an empty one that matches neither
                        // fragment; matching ignores case.
                        val name = device.name.orEmpty()
                        val isWithPreferredName = (name.contains("Eko Core", true)
                                || name.contains("Core 500", true))

                        if (isConnected.toString() == "true" && isWithPreferredName) {
                            logger.debug(TAG,"Will disconnect device $device, name '${device.name}'")

                            // autoConnect is false, so this is one direct attempt; the returned
                            // BluetoothGatt is not kept, and only the callback acts on it.
                            device.connectGatt(context, false, getBluetoothGattCallback(context))
                        }
                    } catch (exception: NoSuchMethodException) {
                        logger.debug(TAG,"Something went wrong trying to sanitize connections")
                        return false
                    }
                }
                result = true
            }
        } else {
            logger.debug(TAG,"No bluetooth support - nothing to sanitize. Success.")
            result = true
        }
        return result
    }

    /**
     * Builds a new callback per connection, capturing the context for its permission checks.
     * Teardown takes two steps: when connected it calls disconnect, and the resulting disconnected
     * state closes the GATT. A failed attempt that reports disconnected is closed the same way.
     */
    private fun getBluetoothGattCallback(context: Context): BluetoothGattCallback {
        return object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                super.onConnectionStateChange(gatt, status, newState)
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // Checked again because the callback runs later and the grant may have
                        // been revoked; without it the link is left open.
                        if (ActivityCompat.checkSelfPermission(
                                context,
                                Manifest.permission.BLUETOOTH_CONNECT
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            gatt.disconnect()
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        if (ActivityCompat.checkSelfPermission(
                                context,
                                Manifest.permission.BLUETOOTH_CONNECT
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            gatt.close()
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    companion object {
        private const val TAG = "ECBluetoothConnectionSanitizer"
    }
}
