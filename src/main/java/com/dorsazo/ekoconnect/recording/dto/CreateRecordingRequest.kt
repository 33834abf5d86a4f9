/*
 * Holds the parameters for starting a recording and is JSON-serializable through Moshi.
 */
package com.dorsazo.ekoconnect.recording.dto

import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateRecordingRequest(
    val position: ECRecordingPosition,
    val device: ECDevice,
    val duration: Int = 15,
    val initialANC: Boolean = device.isAutomaticNoiseCancellationOn()
)
