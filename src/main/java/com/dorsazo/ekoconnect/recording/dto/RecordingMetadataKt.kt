/*
 * Builds the metadata sent with a recording from a connected ECDevice and the Android context, and
 * maps each device type to the hardware label that the metadata carries.
 */
@file:JvmName("RecordingMetadataKt")

package com.dorsazo.ekoconnect.recording.dto

import android.content.Context
import android.os.Build
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.device.ECDeviceType
import com.pelbefen.filter.MainsFilterFrequency

fun ECDevice.getMetadata(context: Context): RecordingMetadata {
    return RecordingMetadata(
        hardwareType = this.getHardwareType(),
        generation = this.deviceGenerationString,
        firmwareRevision = this.firmwareVersion,
        clientPlatform = "EkoConnect-Android v2.1.3",
        clientAppName = context.packageName ?: "",
        mainsFilter = when (this.edDevice.getMainsFilterFrequency()) {
            // Maps the filter setting to its frequency in hertz; any other setting leaves
            // mainsFilter null.
            MainsFilterFrequency.FIFTY -> 50
            MainsFilterFrequency.SIXTY -> 60
            else -> null
        },
        activeNoiseCancellationEnabled = this.isAutomaticNoiseCancellationOn(),
        clientOSVersion = "Android ${Build.VERSION.RELEASE}",
        flipECG = false
    )
}

/**
 * duo and duo1_5 give DUO, core and core2 give CORE, and core500 and every other type give DUO3.
 */
fun ECDevice.getHardwareType(): String {
    return when (this.type) {
        ECDeviceType.duo -> "DUO"
        ECDeviceType.duo1_5 -> "DUO"
        ECDeviceType.core -> "CORE"
        ECDeviceType.core2 -> "CORE"
        ECDeviceType.core500 -> "DUO3"
        else -> "DUO3"
    }
}
