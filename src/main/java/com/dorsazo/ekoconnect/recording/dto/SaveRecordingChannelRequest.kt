/*
 * Groups a recording channel with a data file and a URL string.
 */
package com.dorsazo.ekoconnect.recording.dto

import java.io.File

internal data class SaveRecordingChannelRequest(
    val channel: RecordingChannel,
    val data: File,
    val url: String
)
