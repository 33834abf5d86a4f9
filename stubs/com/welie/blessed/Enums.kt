// Stand-in for com.welie.blessed (BLESSED for Android), which no registry here serves: the enums
// the project's BLE code uses, with the Bluetooth stack's own numeric codes as values.
package com.welie.blessed

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback

enum class BondState {
    NONE, BONDING, BONDED;

    companion object {
        fun fromValue(value: Int): BondState = when (value) {
            BluetoothDevice.BOND_BONDED -> BONDED
            BluetoothDevice.BOND_BONDING -> BONDING
            else -> NONE
        }
    }
}

enum class ConnectionPriority(val value: Int) {
    BALANCED(BluetoothGatt.CONNECTION_PRIORITY_BALANCED),
    HIGH(BluetoothGatt.CONNECTION_PRIORITY_HIGH),
    LOW_POWER(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
}

enum class WriteType(val writeType: Int) {
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT),
    WITHOUT_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
}

/** ATT/GATT status codes (Bluetooth Core spec, vol 3 part F, 3.4.1.1). */
enum class GattStatus(val value: Int) {
    SUCCESS(0x00),
    INSUFFICIENT_AUTHENTICATION(0x05),
    INSUFFICIENT_AUTHORIZATION(0x08),
    INSUFFICIENT_ENCRYPTION(0x0F),
    AUTHORIZATION_FAILED(0x8F),
    ERROR(0x85),
    UNKNOWN_STATUS_CODE(0xFFFF);

    companion object {
        /**
         * This enum lists only a handful of codes, so any status BLESSED names but this list lacks
         * comes out as UNKNOWN_STATUS_CODE here.
         */
        fun fromValue(value: Int): GattStatus = values().firstOrNull { it.value == value } ?: UNKNOWN_STATUS_CODE
    }
}

/** HCI error codes (Bluetooth Core spec, vol 1 part F). */
enum class HciStatus(val value: Int) {
    SUCCESS(0x00),
    CONNECTION_TIMEOUT(0x08),
    REMOTE_USER_TERMINATED_CONNECTION(0x13),
    CONNECTION_FAILED_ESTABLISHMENT(0x3E),
    ERROR(0x85),
    UNKNOWN_STATUS_CODE(0xFFFF);

    companion object {
        /**
         * Only a few HCI codes are listed here, so most disconnect reasons that BLESSED names map
         * to UNKNOWN_STATUS_CODE.
         */
        fun fromValue(value: Int): HciStatus = values().firstOrNull { it.value == value } ?: UNKNOWN_STATUS_CODE
    }
}

enum class PhyType(val value: Int) {
    LE_1M(1), LE_2M(2), LE_CODED(3), UNKNOWN_PHY_TYPE(-1);

    companion object {
        fun fromValue(value: Int): PhyType = values().firstOrNull { it.value == value } ?: UNKNOWN_PHY_TYPE
    }
}

enum class ScanFailure(@JvmField val value: Int) {
    ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED),
    APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED),
    INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR),
    FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED),
    UNKNOWN(-1);

    companion object {
        fun fromValue(value: Int): ScanFailure = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}
