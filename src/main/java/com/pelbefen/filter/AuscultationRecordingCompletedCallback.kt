package com.pelbefen.filter

/**
 * Called once per session: when stream data reaches the maximum duration, or else when
 * completeRecordingData finishes.
 */
interface AuscultationRecordingCompletedCallback {
    fun onAuscultationRecordingCompleted()
}
