package com.pelbefen.filter

/**
 * Records a unified set of audio and ECG recording files.
 * The unified recording output contains unfiltered & filtered stethoscope data with optional ECG support in
 * addition to optimized audio output for external speaker support.
 *
 */
class AuscultationRecorder {
    /**
     * The duration of the data recorded for the startRecordingData prefix signal data.
     */
    companion object {
        /**
         * startRecordingData passes maximumRecordingDuration through unchanged, so this value does
         * not lengthen the session.
         */
        const val PREFIX_DATA_DURATION: Long = 0
    }

//
//  MARK: Recording Session Control
//

    // The recorder is currently processing stream data to generate a recording file.
    @JvmSynthetic
    internal var isRecording = false

    /**
     * These rates must match the startNewRecordingSession calls; the length check in
     * completeRecordingData depends on their ratio.
     */
    private var unfilteredAudioRecorder = WAVFileRecorder()            // 4000hz unfiltered audio
    private var filteredAudioRecorder = WAVFileRecorder()              // 4000hz filtered audio ( smoothed audio ).
    private var unfilteredECGRecorder = WAVFileRecorder()              // 500hz unfiltered ECG
    private var filteredECGRecorder = WAVFileRecorder()                // 500hz filtered ECG
    private var speakerOptimizedAudioWAVFile : WAVFile? = null          // Speaker optimized audio file.

    @JvmSynthetic
    internal var recordingCompletedCallback : AuscultationRecordingCompletedCallback? = null

    // Set once the maximum-duration callback has been delivered for the current session.
    private var maxDurationCallbackFired = false

    /**
     * Start a new recording session. This will configure all internal audio and ECG buffers to record
     * data for the specified maximum recording duration.
     *
     * @param maximumRecordingDuration The max allowed duration in seconds of recording data.
     * @param callback The callback block to execute when the recorder has completed recording data or the maximum duration is reached.
     */
    fun startRecordingData(maximumRecordingDuration: Int, callback: AuscultationRecordingCompletedCallback) {
        AuscultationRecorder.PREFIX_DATA_DURATION.let {
            // Unfiltered and filtered recorders get the same duration so their lengths can be
            // compared at completion.
            unfilteredAudioRecorder.startNewRecordingSession(Constants.SAMPLING_RATE_AUDIO, maximumRecordingDuration)
            unfilteredECGRecorder.startNewRecordingSession(Constants.SAMPLING_RATE_ECG, maximumRecordingDuration)

            filteredAudioRecorder.startNewRecordingSession(Constants.SAMPLING_RATE_AUDIO, maximumRecordingDuration)
            filteredECGRecorder.startNewRecordingSession(Constants.SAMPLING_RATE_ECG, maximumRecordingDuration)
        }
        this.recordingCompletedCallback = callback
        // Heart-rate totals restart with each session. Only recordStreamData adds to them, and
        // only when a heart rate is available.
        this.meanHeartRateSum = 0.0
        this.meanHeartRateCount = 0
        this.maxDurationCallbackFired = false
        this.isRecording = true
    }

    /**
     * Record ( record only without signal filtering ) a set of prefix audio and ECG signal buffer data collected
     * before the startRecordingData call. The data provided will be added to the unfiltered recording buffers.
     * Note: This method can only be called after a startRecordingData call is performed and before the
     * stream data providing method `recordStreamData()` is called.
     *
     * @param unfilteredSignalHistoryBuffer An array of unmodified and unfiltered `AuscultationSignalBufferData` data objects to record.
     */
    fun recordUnfilteredPrefixSignalData(unfilteredSignalHistoryBuffer: List<AuscultationSignalBufferData>) {
        // Check if data can be recorded.
        if (!isRecording)
            throw IllegalArgumentException("No recording session is in progress!")

        val unfilteredAudioRecordingStatus = unfilteredAudioRecorder.recordingStatus
        val unfilteredECGRecordingStatus = unfilteredECGRecorder.recordingStatus

        // Prefix data must be the first thing in the unfiltered recorders. Any recorded duration
        // means stream data has already arrived. Filtered recorders are not checked because they
        // never receive prefix data.
        if (unfilteredAudioRecordingStatus.durationOfRecordedData != 0.0 || unfilteredECGRecordingStatus.durationOfRecordedData != 0.0)
            throw IllegalArgumentException("Can only load prefix data before stream data is recorded. Some data has already been recorded to the unfiltered recorders.")

        var maxRecordingDurationReached = false

        for (data in unfilteredSignalHistoryBuffer) {
            data.audioValue?.let { sampleValue ->
                unfilteredAudioRecorder.recordSample(sampleValue)
                maxRecordingDurationReached = unfilteredAudioRecorder.isComplete()
            }
            data.ecgValue?.let { ecgSampleValue ->
                unfilteredECGRecorder.recordSample(ecgSampleValue)
                // Once audio has filled, the ECG result cannot clear the flag; either recorder
                // filling is enough to fail.
                if (!maxRecordingDurationReached)
                    maxRecordingDurationReached = unfilteredECGRecorder.isComplete()
            }

            // Reaching the maximum recording duration while loading prefix data is an error.
            if (maxRecordingDurationReached)
                // Throws on the first sample that fills a recorder. Samples already recorded
                // before it stay in the buffers.
                throw IllegalArgumentException("Prefix data load failed. Internal error.")
        }
    }

    /**
     * Record audio or ECG stream data.
     * The stream data will be processed to generate both an unfiltered and filtered set of recording output files.
     *
     * @param streamData Audio and ECG stethoscope stream data.
     */
    fun recordStreamData(streamData: AuscultationStreamData) {
        // Check if data can be recorded.
        if (!this.isRecording)
            throw IllegalArgumentException("No recording session is in progress!")

        var maxRecordingDurationReached = false
        val heartRateAvailable = streamData.heartRateAvailable
        val heartRate = streamData.heartRate

        if (heartRateAvailable) {
            meanHeartRateSum += heartRate.toDouble()
            meanHeartRateCount++
        }
        // A recorder that filled up has ended its own session, so it gets no further samples.
        if (streamData.unfilteredChannelData.isAudioSampleAvailable && !unfilteredAudioRecorder.isComplete()) {
            val sampleValue = streamData.unfilteredChannelData.audioSample.int16Value
            unfilteredAudioRecorder.recordSample(sampleValue)
            maxRecordingDurationReached = maxRecordingDurationReached || unfilteredAudioRecorder.isComplete()
        }
        if (streamData.unfilteredChannelData.isECGSampleAvailable && !unfilteredECGRecorder.isComplete()) {
            val ecgSampleValue = streamData.unfilteredChannelData.ecgSample.int16Value
            unfilteredECGRecorder.recordSample(ecgSampleValue)
            // Once set, the flag stays set, so any recorder filling in this call counts as
            // completion.
            maxRecordingDurationReached = maxRecordingDurationReached || unfilteredECGRecorder.isComplete()
        }
        if (streamData.filteredChannelData.isAudioSampleAvailable && !filteredAudioRecorder.isComplete()) {
            val sampleValue = streamData.filteredChannelData.audioSample.int16Value

            if (heartRateAvailable) {
                filteredAudioRecorder.recordSampleAndHeartRate(sampleValue)
                maxRecordingDurationReached = maxRecordingDurationReached || filteredAudioRecorder.isComplete()
            } else {
                filteredAudioRecorder.recordSample(sampleValue)
                maxRecordingDurationReached = maxRecordingDurationReached || filteredAudioRecorder.isComplete()
            }
        }
        if (streamData.filteredChannelData.isECGSampleAvailable && !filteredECGRecorder.isComplete()) {
            val ecgSampleValue = streamData.filteredChannelData.ecgSample.int16Value
            filteredECGRecorder.recordSample(ecgSampleValue)
            maxRecordingDurationReached = maxRecordingDurationReached || filteredECGRecorder.isComplete()
        }

        if (maxRecordingDurationReached && !maxDurationCallbackFired) {
            maxDurationCallbackFired = true
            // isRecording stays true here; the caller must call completeRecordingData to end the
            // session.
            recordingCompletedCallback?.onAuscultationRecordingCompleted()
        }
    }

    /**
     * Complete the recording session and write the unfiltered and filtered output to file. A speaker optimized audio output is also generated for external speaker support.
     */
    fun completeRecordingData() {
        // Check if data can be recorded.
        if (!this.isRecording)
            throw IllegalArgumentException("No recording session is in progress!")

        // No longer recording auscultation data.
        this.isRecording = false

        // Write unfiltered and filtered audio and ECG data to file. A recorder that filled up has
        // already completed its session.
        if (!unfilteredAudioRecorder.isComplete()) unfilteredAudioRecorder.completeRecordingSession()
        if (!filteredAudioRecorder.isComplete()) filteredAudioRecorder.completeRecordingSession()
        if (!unfilteredECGRecorder.isComplete()) unfilteredECGRecorder.completeRecordingSession()
        if (!filteredECGRecorder.isComplete()) filteredECGRecorder.completeRecordingSession()
        // ECG counts as present only if the unfiltered ECG file is exportable. Without it the
        // length checks below are skipped.
        val ecgSignalExists = unfilteredECGRecorder.isFileReadyForExport()

        val unfilteredAudioFileLength = unfilteredAudioRecorder.recordingFile.recordingLength
        val filteredAudioFileLength = filteredAudioRecorder.recordingFile.recordingLength
        val unfilteredECGFileLength = unfilteredECGRecorder.recordingFile.recordingLength
        val filteredECGFileLength = filteredECGRecorder.recordingFile.recordingLength
        val unfilteredAudioSamplingRate =
                unfilteredAudioRecorder.recordingFile.samplingRate
        val filteredAudioSamplingRate =
                filteredAudioRecorder.recordingFile.samplingRate
        val unfilteredECGSamplingRate =
                unfilteredECGRecorder.recordingFile.samplingRate
        val filteredECGSamplingRate =
                filteredECGRecorder.recordingFile.samplingRate
        // Byte length halved, two bytes per 16-bit sample. It is only compared against zero below.
        val unfilteredAudioDuration =
                unfilteredAudioRecorder.recordingFile.recordingLength / 2
        val filteredAudioDuration =
                filteredAudioRecorder.recordingFile.recordingLength / 2

        // With the session rates of 4000 and 500 this is 8 audio samples per ECG sample.
        val audioToEcgSampleRatio = unfilteredAudioSamplingRate / unfilteredECGSamplingRate

        /*
         Validate the duration and samling rates of all output files.

         This is extremely important to determine if an error may have occured during recording processing. 
         For example, a filtered or unfiltered waveform recording file may be missing data if it is shorter in duration than
         the combined unfiltered or filter waveform recording file.
         */

        val expectedUnfilteredAudioFileLength = ((unfilteredECGFileLength - WAVFile.HEADER_SIZE) * audioToEcgSampleRatio) + WAVFile.HEADER_SIZE
        // Example: a 1044-byte ECG file gives (1044 - 44) * 8 + 44 = 8044 expected audio bytes.
        val expectedFilteredAudioFileLength = ((filteredECGFileLength - WAVFile.HEADER_SIZE) * audioToEcgSampleRatio) + WAVFile.HEADER_SIZE

        // Fails when the audio or ECG rate pairs differ, when either audio file is empty, or, with
        // ECG present, when audio is shorter than the ECG predicts. Longer audio is accepted.
        if (unfilteredAudioSamplingRate != filteredAudioSamplingRate ||
                unfilteredECGSamplingRate != filteredECGSamplingRate ||
                unfilteredAudioDuration == 0 || filteredAudioDuration == 0 ||

                (ecgSignalExists && (expectedUnfilteredAudioFileLength != unfilteredAudioFileLength &&
                        expectedUnfilteredAudioFileLength > unfilteredAudioFileLength)) ||

                (ecgSignalExists && (expectedFilteredAudioFileLength != filteredAudioFileLength &&
                        expectedFilteredAudioFileLength > filteredAudioFileLength))) {

            throw IllegalArgumentException("Internal error. Files are an unexpected length.")
        }

        // Derived from the filtered audio only, and only after the checks above pass.
        this.speakerOptimizedAudioWAVFile = SpeakerOptimizationAudioWAVFileFilter.processWAVFile(filteredAudioRecorder.recordingFile)

        // Skipped when recordStreamData already reported reaching the maximum duration.
        if (!maxDurationCallbackFired)
            recordingCompletedCallback?.onAuscultationRecordingCompleted()
    }

    /**
     * Stops recording and deletes any recorded data.
     */
    fun deleteRecordingData() {
        // New recorders hold no file, so no channel reports data until the next session completes.
        this.isRecording = false
        this.unfilteredAudioRecorder = WAVFileRecorder()
        this.filteredAudioRecorder = WAVFileRecorder()
        this.unfilteredECGRecorder = WAVFileRecorder()
        this.filteredECGRecorder = WAVFileRecorder()
        this.speakerOptimizedAudioWAVFile = null
        this.meanHeartRateSum = 0.0
        this.meanHeartRateCount = 0
    }


//
//  MARK: Recording Data Export
//

    private var meanHeartRateSum = 0.0
    /**
     * Running total and count of heart rates seen. Example: 72 and 78 give a sum of 150 and a
     * count of 2. The count stays 0 if no heart rate arrived.
     */
    private var meanHeartRateCount = 0

    /**
     * Returns the specified filtered or unfiltered recording data exists.
     *
     * @param filterChannel The filter channel to check for recording file data.
     * @returns `true` if data exists for the specified audio channel; otherwise, `false`
     */
    fun recordingDataExistsForChannel(filterChannel: AuscultationFilterChannel): Boolean {
        // Check if data can be recorded.
        if (this.isRecording)
            // Refused mid-session because the files are only finished in completeRecordingData.
            throw IllegalArgumentException("Recording is still in progress!")

        return when (filterChannel) {
            AuscultationFilterChannel.FILTERED -> {
                // A channel counts as present if either its audio or its ECG file is exportable.
                filteredAudioRecorder.isFileReadyForExport() || filteredECGRecorder.isFileReadyForExport()
            }

            AuscultationFilterChannel.UNFILTERED -> {
                unfilteredAudioRecorder.isFileReadyForExport() || unfilteredECGRecorder.isFileReadyForExport()
            }

            AuscultationFilterChannel.UPSAMPLED_AND_SPEAKER_OPTIMIZED -> {
                // Null until completeRecordingData gets past its checks, so this is false before
                // then.
                speakerOptimizedAudioWAVFile?.isFileFormatValid() ?: false
            }

            else -> false
        }
    }

}
