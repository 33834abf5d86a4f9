package com.dorsazo.library.device

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.welie.blessed.BluetoothPeripheral
import java.util.UUID

/**
 * Eko DUO (first generation) device driver. It speaks the Duo data characteristic protocol of
 * the Duo 1.5 (ADPCM packets with one ECG lead, volume and filter commands, battery and filter
 * reports), on the data service it shares with the Core, and has no custom name, bootloader or
 * firmware update.
 */
open class EDDuoDevice(context: Context, peripheral: BluetoothPeripheral? = null) : EDDuo2Device(context, peripheral) {

    companion object {
        @JvmField val DUO_DATA_SVC_UUID: UUID = EDLibCore.CORE_DUO_SVC_UUID
        @JvmField val DUO_DATA_CHAR_UUID: UUID = EDLibCore.CORE_DUO_CHAR_UUID

        private const val ECG_CHANNELS = 1
    }

    override val type: EDBLEDeviceType
        get() = EDBLEDeviceType.DUO

    override val numberOfECGChannels: Int
        get() = ECG_CHANNELS

    override val isDeviceCustomNameAvailable: Boolean
        get() = false

    override fun setDeviceCommonName(newName: String): Boolean = false

    override fun getOTACharacteristic(): BluetoothGattCharacteristic? = null

    override fun supportsOTA(): Boolean = false
}
