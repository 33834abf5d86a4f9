package com.dorsazo.library.adpcm

import android.content.Context
import android.os.Handler
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.interfaces.EDPeripheralSignalQualityListener

/**
 * An instance which uses an ADPCMManager must adhere to this interface; giving information and
 * context about its state in relation to the connected peripheral.
 */
interface ADPCMDependent {
    val ADPCMContext: Context

    val ADPCMSignalQualityListener: EDPeripheralSignalQualityListener?

    val ADPCMConnectionState: EDLibCore.EDLibCoreConnectionState

    val ADPCMHandler: Handler

    val firmwareVersionUsedByADPCM: String?

    fun sendAdpcmResetFromAdpcmManager(sequenceNumber: Byte) : Unit

    @Deprecated(
        message = "Please migrate to consuming the device type from EDDevice.",
        ReplaceWith("getDeviceTypeUsedByADPCM", "com.dorsazo.library.adpcm.ADPCMDependent")
    )
    /**
     * Implementers that don't override this report noPeripheralPaired, so callers should read
     * deviceTypeUsedByADPCM instead.
     */
    fun getPeripheralTypeUsedByADPCM() : EDLibCore.PeripheralType = EDLibCore.PeripheralType.noPeripheralPaired

    val deviceTypeUsedByADPCM: EDBLEDeviceType
}
