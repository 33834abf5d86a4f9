/*
 * Drives one WAVFile through a recording session. startNewRecordingSession allocates the file for
 * the given sampling rate and maximum seconds. recordSample then appends samples while tracking
 * elapsed time and a completion fraction. The session ends when the byte capacity is reached or
 * when completeRecordingSession is called. Both of those calls require an active session, so
 * startNewRecordingSession must come first, and recordingFile stays unset until then.
 */
package com.pelbefen.filter

class WAVFileRecorder {
    internal lateinit var recordingFile: WAVFile
    /**
     * Byte position including the header; it starts at WAV_HEADER_SIZE, so subtracting that
     * constant yields the data bytes written.
     */
    private var recordingFileWritingIndex = 0
    private var isRecording: Boolean = false
    private var isCroppingRecording: Boolean = false
    private var durationIncrement: Double = 0.0
    private var currentDuration: Double = 0.0
    private var maximumDuration: Int = 0
    private var completionIncrement: Double = 0.0
    private var completionPercent: Double = 0.0
    private var recordingCapacity: Int = 0

    companion object {
        const val WAV_HEADER_SIZE = 44
    }

    fun startNewRecordingSession(samplingRate: Int, maximumDuration: Int) {
        require(samplingRate > 0) { "samplingRate input must be greater than zero." }
        require(maximumDuration > 0) { "maximumDuration input must be greater than zero." }
        recordingFile = WAVFile(
            samplingRate,
            maximumDuration
        )
        isCroppingRecording = false
        isRecording = true
        recordingFileWritingIndex = WAV_HEADER_SIZE
        currentDuration = 0.0
        this.maximumDuration = maximumDuration
        durationIncrement = 1.0 / samplingRate
        // Per-sample share of the session: at 8000 Hz for 2 s each sample adds 1/16000, summing to
        // about 1.0 after 16000 samples.
        completionIncrement = 1.0 * durationIncrement / maximumDuration.toFloat()
        // This is the same byte count WAVFile computes for its data area, so the buffer-full check
        // ends the session on the last byte that file accepts.
        recordingCapacity = samplingRate * maximumDuration * 2
        completionPercent = 0.0
    }

    fun recordSample(sample: Short): Boolean {
        require(isRecording) { "Not recording." }
        recordingFile.writeSample(sample)
        recordingFileWritingIndex += 2
        completionPercent += completionIncrement
        currentDuration += durationIncrement
        // True only on the call that fills the buffer; that call also completes the session, so a
        // following recordSample fails its require.
        val isBufferFull = recordingFileWritingIndex - WAV_HEADER_SIZE >= recordingCapacity
        if (isBufferFull) {
            completeRecordingSession()
        }
        return isBufferFull
    }

    fun recordSampleAndHeartRate(sample: Short): Boolean {
        require(isRecording) { "Not recording." }
        // Only forwards to recordSample; no heart-rate value is handled here.
        return recordSample(sample)
    }

    fun completeRecordingSession() {
        require(isRecording || isCroppingRecording) { "No recording session is in progress." }
        isRecording = false
        // Set exactly, because isComplete uses equality and the accumulated increments are not
        // relied on to land on 1.0.
        completionPercent = 1.0
        // Recomputed from the bytes actually written: 16000 bytes at 8000 Hz is 8000 samples,
        // which is 1.0 s.
        currentDuration = recordingFile.index / 2.0 * durationIncrement
    }

    fun isComplete(): Boolean = completionPercent == 1.0

    fun isFileReadyForExport(): Boolean = !isRecording && this.isComplete()

    val recordingStatus: RecordingStatus
        get() = RecordingStatus(
            isRecording,
            completionPercent,
            currentDuration,
            maximumDuration
        )
}
