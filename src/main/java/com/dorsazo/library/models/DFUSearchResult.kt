/*
 * Bundles a BLESSED peripheral with an Android ScanResult as one value.
 */
package com.dorsazo.library.models

import android.bluetooth.le.ScanResult
import com.welie.blessed.BluetoothPeripheral

data class DFUSearchResult(
    val peripheral: BluetoothPeripheral,
    val scanResult: ScanResult
)
