/*
 * Returns the peripheral's name only when BLUETOOTH_CONNECT is granted, and returns null otherwise
 * or when reading the name throws.
 */
package com.dorsazo.library

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import com.welie.blessed.BluetoothPeripheral

@SuppressLint("MissingPermission")
fun BluetoothPeripheral.getName(context: Context): String? {
    return try {
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            this.name
        } else null
    } catch (e: Exception) {
        null
    }
}
