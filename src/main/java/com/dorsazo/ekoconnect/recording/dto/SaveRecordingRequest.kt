/*
 * Associates a filename with a per-channel map of SaveRecordingChannelRequest entries.
 */
package com.dorsazo.ekoconnect.recording.dto

internal data class SaveRecordingRequest(
    val filename: String,
    val channels: Map<RecordingChannel, SaveRecordingChannelRequest>
)
