/*
 * Callback contract for a live stream's lifecycle, keyed by stream ID: start with viewer and
 * embedded URLs, end, or failure with error text, plus events for recording start and end and for
 * analysis start and ready.
 */
package com.dorsazo.ekoconnect.eventlisteners.external

import com.dorsazo.ekoconnect.analysis.ECRecordingAnalysis
import com.dorsazo.ekoconnect.recording.ECRecording

public interface ECLiveStreamListener {
    public fun startedLiveStream(streamID: String, viewerURL: String, embeddedURL: String)
    public fun endedLiveStream(streamID: String)
    public fun failedLiveStream(streamID: String, error: String)
    public fun recordingStarted()
    public fun recordingEnded(recording: ECRecording)
    public fun analysisReady(analysis: ECRecordingAnalysis)
    public fun analysisStarted()
}
