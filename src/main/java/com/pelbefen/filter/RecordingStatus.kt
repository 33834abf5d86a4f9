package com.pelbefen.filter

/**
 * A WAVFileRecorder session at one moment: whether it records, its completion from 0 to 1, the
 * seconds recorded and the maximum duration in seconds.
 */
data class RecordingStatus(
    val isRecording: Boolean,
    val completionPercent: Double,
    val durationOfRecordedData: Double,
    val maximumDuration: Int,
)
