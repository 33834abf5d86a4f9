package com.pelbefen.filter

/**
 * Called both when stream data reaches the maximum duration and when completeRecordingData
 * finishes.
 */
interface AuscultationRecordingCompletedCallback {
    fun onAuscultationRecordingCompleted()
}
