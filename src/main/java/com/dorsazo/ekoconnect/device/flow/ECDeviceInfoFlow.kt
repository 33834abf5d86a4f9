/*
 * Exposes an ECDevice's properties as StateFlows, mostly by adapting the flows of its edDevice
 * into this package's types. Most suspend extensions end in stateIn on ecTasker.coroutineScope.
 * That call starts the upstream flow in that scope, suspends the caller until the first value
 * arrives, and then keeps the flow shared and running while the scope lives. The non-suspend
 * extensions return edDevice's own StateFlow or a plain Int unchanged. The signal-quality
 * functions read the shared SignalQualities instance instead of edDevice.
 */
package com.dorsazo.ekoconnect.device.flow

import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.device.ECDeviceFilterType
import com.dorsazo.ekoconnect.device.ECDeviceType
import com.dorsazo.ekoconnect.device.dto.ECConnectionState
import com.dorsazo.ekoconnect.device.dto.ECSignalQuality
import com.dorsazo.ekoconnect.device.dto.toECConnectionState
import com.dorsazo.library.SignalQualities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

/**
 * Null raw states map to null. Because onEach sits before stateIn, its side effect runs once per
 * upstream emission in ecTasker's scope, not once per collector.
 */
suspend fun ECDevice.connectionState() : StateFlow<ECConnectionState?> {
    return edDevice.connectionStateFlow.map { newState -> newState?.toECConnectionState() }.onEach { newState ->
        if (newState == ECConnectionState.USER_INITIATED_DISCONNECT
            || newState == ECConnectionState.BACKGROUND_DISCONNECT) {
            // Only these two disconnect kinds halt streaming; every other state, null included,
            // passes through without side effects.
            stopStreaming()
        }
    }.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.uuid() : StateFlow<String?> {
    return edDevice.addressFlow.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.name() : StateFlow<String?> {
    return edDevice.nameFlow.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.paired() : StateFlow<Boolean?> {
    return edDevice.pairedFlow.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.type() : StateFlow<ECDeviceType> {
    // The type is read once from edDevice.type and the MutableStateFlow is never written, so the
    // returned flow holds one constant value.
    return MutableStateFlow(ECDeviceType.fromEDBLEDeviceType(edDevice.type)).stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.batteryLevel() : StateFlow<Int?> {
    return edDevice.batteryLevelFlow.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.localName() : StateFlow<String?> {
    return edDevice.commonNameFlow.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.RSSI() : StateFlow<Int?> {
    return edDevice.rssiFlow.stateIn(ecTasker.coroutineScope)
}

fun ECDevice.maxVolume() : Int {
    return edDevice.maxVolume
}

fun ECDevice.minVolume() : Int {
    return edDevice.minVolume
}

suspend fun ECDevice.volumeLevel() : StateFlow<Int> {
    // Null readings are dropped, so stateIn suspends until the first non-null volume level
    // arrives.
    return edDevice.volumeLevelFlow.filterNotNull().map { newState -> newState.level }.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.mcuSerial() : StateFlow<String?> {
    return flow {
        // Spins until the device reports a non-blank serial number
        while (edDevice.mcuSerialNumber.isNullOrBlank());
        // Emits a single value, so the resulting StateFlow never changes after the serial is first
        // seen.
        emit(edDevice.mcuSerialNumber)
    }.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.firmwareVersion() : StateFlow<String?> {
    return edDevice.firmwareVersionFlow.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.filterMode() : StateFlow<ECDeviceFilterType> {
    return edDevice.filterModeFlow.map { edFilterMode -> ECDeviceFilterType.fromEDFilterMode(edFilterMode) }.stateIn(ecTasker.coroutineScope)
}

/**
 * Returns edDevice's flow as-is, with no new shared subscription in ecTasker's scope, so no
 * suspension is needed.
 */
fun ECDevice.heartRate() : StateFlow<UByte?> {
    return edDevice.heartRateFlow
}

fun ECDevice.automaticNoiseCancellation() : StateFlow<Boolean?> {
    return edDevice.ancEnabledFlow
}

fun ECDevice.capSenseEnabled() : StateFlow<Boolean?> {
    return edDevice.touchEnabledFlow
}

fun ECDevice.isECGDisplayEnabled() : StateFlow<Boolean?> {
    return edDevice.ecgEnableOnFlow
}

suspend fun ECDevice.ecgSignalQuality() : StateFlow<ECSignalQuality> {
    // A true reading maps to high and a false one to low.
    return SignalQualities.instance.ecgGoodFlow.map { newState -> if (newState) ECSignalQuality.high else ECSignalQuality.low }.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.ecgLead2SignalQuality() : StateFlow<ECSignalQuality> {
    return SignalQualities.instance.ecgLead2GoodFlow.map { newState -> if (newState) ECSignalQuality.high else ECSignalQuality.low }.stateIn(ecTasker.coroutineScope)
}

suspend fun ECDevice.audioSignalQuality() : StateFlow<ECSignalQuality> {
    return SignalQualities.instance.pcgGoodFlow.map { newState -> if (newState) ECSignalQuality.high else ECSignalQuality.low }.stateIn(ecTasker.coroutineScope)
}
