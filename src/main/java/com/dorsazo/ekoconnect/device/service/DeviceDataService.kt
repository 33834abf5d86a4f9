/*
 * Contract for receiving the library's streaming data and fanning it out to registered
 * ECStreamListeners. It also exposes the latest skin contact and audio signal quality, both as a
 * value and as a state flow.
 */
package com.dorsazo.ekoconnect.device.service

import com.dorsazo.ekoconnect.device.dto.ECSignalQuality
import com.dorsazo.ekoconnect.eventlisteners.external.ECStreamListener
import com.dorsazo.library.interfaces.EDStreamingDataCallback

import kotlinx.coroutines.flow.MutableStateFlow

interface DeviceDataService : EDStreamingDataCallback {
    var audioSQIFlow: MutableStateFlow<ECSignalQuality>

    fun skinContact(): Boolean?

    fun resetMonitoring()

    fun add(listener: ECStreamListener)

    fun remove(listener: ECStreamListener)

    fun removeAllListeners()

    fun audioSQI(): ECSignalQuality
}
