/*
 * Callback contract for a recording's progress: start, local creation of the filtered audio, ECG
 * and upsampled files with their online filename, upload, info retrieval and failure, plus signals
 * for invalid input time, no device stream, audio playing back to the device, and data loss with
 * the temp and raw files.
 */
package com.dorsazo.ekoconnect.eventlisteners.external

import com.dorsazo.ekoconnect.recording.ECRecording

import java.io.File

public interface ECRecordingListener {
    public fun onRecordingCreatedLocally(
        audioFilteredFile: File,
        ecgFilteredFile: File,
        upsampledFile: File,
        onlineFilename: String
    )

    public fun onRecordingUploaded(recording: ECRecording)
    public fun onRecordingStarted()
    public fun onRecordingFailed(e: Exception)
    public fun onRecordingInfoRetrieved(recordingInfo: ECRecording)
    public fun onInvalidInputTime()
    public fun noStreamFromDevice()
    public fun recordedAudioCurrentlyStreamingToDevice()
    public fun onDataLoss(
        audioTempFile: File,
        ecgTempFile: File,
        audioRawFile: File,
        ecgRawFile: File,
        upsampledFile: File
    )
}
