/*
 * Turns each incoming audio sample, with optional ECG lead samples, into an AuscultationStreamData
 * by running every channel through its own filter, and feeds the result to a recorder and an
 * optional heart-rate filter. decodeAudioData decodes ADPCM byte buffers with per-channel codec
 * state and hands the samples to processAudioData, which pairs one ECG sample with every eighth
 * audio sample and passes each sample through processValues and processSamples. processSamples
 * keeps a rolling history of raw input for the recording prefix, and counts samples since the last
 * ECG value to switch the audio filter's ECG delay on or off. The companion object holds filter
 * and codec instances shared by every caller of its static helpers for equalization,
 * normalization, gain application and ADPCM coding.
 */
package com.pelbefen.filter

class AuscultationManager {
    private val recorder = AuscultationRecorder()
    private val audioFilter = AudioStreamFilter()
    private val ecgFilter = ECGStreamFilter(lead = 1)
    private val ecgLead2Filter = ECGStreamFilter(lead = 2)
    /**
     * Raw input triples appended by processSamples for every sample, with null where an ECG lead
     * was absent; the whole deque is handed to the recorder as the prefix when session
     * initialization ends, and its bound comes from dequeLimiter with
     * UNFILTERED_RECORDING_HISTORY_BUFFER_SIZE.
     */
    private val unfilteredRecordingHistoryBuffer: ArrayDeque<AuscultationSignalBufferData> by dequeLimiter(UNFILTERED_RECORDING_HISTORY_BUFFER_SIZE)
    /**
     * While true, stream data is not passed to recordStreamData; processSamples clears it and
     * flushes the history once ECG arrives or the ECG delay filter is off.
     */
    private var initializingRecordingSession: Boolean = false

    /**
     * Delays the unfiltered audio in processValues to build the delayed-audio channel that sits
     * alongside filtered ECG.
     */
    private val delayBuffer = DelayBuffer<Short>(initialValue = 0, delayCount = Constants.AUDIO_DELAY_SAMPLES)

    /**
     * Counts consecutive samples without a lead 1 ECG value, capped at
     * ECG_DELAY_FILTER_SHUTOFF_COUNT; it is reset to 0 whenever lead 1 data arrives.
     */
    private var samplesSinceLastECGValue: Int = 0

    private val heartRateFilter = HeartRateFilter()

    // filter settings
    var eqMode: AudioEqualizationMode
        get() = audioFilter.eqMode
        set(value) {
            // Writes only on a real change, so assigning the current mode leaves audioFilter
            // untouched.
            if (audioFilter.eqMode != value) {
                audioFilter.eqMode = value
            }
        }
    /**
     * Affects only the lead 1 filter; the lead 2 filter's advanced setting is not changed here.
     */
    var advancedEcgFilterEnabled: Boolean
        get() = ecgFilter.advancedFilterEnabled
        set(value) { ecgFilter.advancedFilterEnabled = value }

    var heartRateEnabled: Boolean = false
        set(value) {
            field = value
            // The heart-rate state is cleared on every assignment, even when the value is
            // unchanged.
            heartRateFilter.reset()
        }

    /**
     * Each signal-quality flag, receiver and classifier below maps to exactly one filter, so the
     * lead 2 settings must be set separately from lead 1.
     */
    var audioSignalQualityEnabled: Boolean
        get() = audioFilter.signalQualityEnabled
        set(value) { audioFilter.signalQualityEnabled = value }
    var ecgSignalQualityEnabled: Boolean
        get() = ecgFilter.signalQualityEnabled
        set(value) { ecgFilter.signalQualityEnabled = value }
    var ecgLead2SignalQualityEnabled: Boolean
        get() = ecgLead2Filter.signalQualityEnabled
        set(value) { ecgLead2Filter.signalQualityEnabled = value }

    var audioSignalQualityReceiver: SignalQualityReceiver?
        get() = audioFilter.signalQualityReceiver
        set(value) { audioFilter.signalQualityReceiver = value }
    var audioSignalQualityClassifier: SignalQualityClassifier?
        get() = audioFilter.signalQualityClassifier
        set(value) { audioFilter.signalQualityClassifier = value }
    var ecgSignalQualityReceiver: SignalQualityReceiver?
        get() = ecgFilter.signalQualityReceiver
        set(value) { ecgFilter.signalQualityReceiver = value }
    var ecgSignalQualityClassifier: SignalQualityClassifier?
        get() = ecgFilter.signalQualityClassifier
        set(value) { ecgFilter.signalQualityClassifier = value }
    var ecgLead2SignalQualityReceiver: SignalQualityReceiver?
        get() = ecgLead2Filter.signalQualityReceiver
        set(value) { ecgLead2Filter.signalQualityReceiver = value }
    var ecgLead2SignalQualityClassifier: SignalQualityClassifier?
        get() = ecgLead2Filter.signalQualityClassifier
        set(value) { ecgLead2Filter.signalQualityClassifier = value }

    /**
     * The getter reads lead 1 only, while the setter writes both leads, which keeps them equal as
     * long as they are changed only through this property.
     */
    var mainsFilterFrequency: MainsFilterFrequency
        get() = ecgFilter.mainsFilterFrequency
        set(value) {
            ecgFilter.mainsFilterFrequency = value
            ecgLead2Filter.mainsFilterFrequency = value
        }

    var invertECGSignal: Boolean
        get() = ecgFilter.isSignalInverted
        set(value) {
            ecgFilter.invertSignal(value)
            ecgLead2Filter.invertSignal(value)
        }

    /**
     * Defaults to all zeros with UNKNOWN type until set; each assignment is pushed to both ECG
     * filters.
     */
    var hardwareInfo: HardwareInfo = HardwareInfo(0, 0, 0, ECGHardwareType.UNKNOWN)
        set(value) {
            field = value
            ecgFilter.hardwareInfo = value
            ecgLead2Filter.hardwareInfo = value
        }

    /**
     * Leaves the delay buffer, the ECG gap counter, the raw history and the ADPCM codec states
     * unchanged.
     */
    fun reset(resetSignalQualityCalculator: Boolean) {
        audioFilter.reset(resetSignalQualityCalculator)
        ecgFilter.reset(resetSignalQualityCalculator)
        ecgLead2Filter.reset(resetSignalQualityCalculator)
        heartRateFilter.reset()
    }

    var recordingCompletedCallback: AuscultationRecordingCompletedCallback?
        get() = recorder.recordingCompletedCallback
        set(value) {
            recorder.recordingCompletedCallback = value
        }

    /**
     * ecgValues of size 0 means no ECG, size 1 means lead 1 only, and size 2 or more means lead 1
     * plus lead 2; any extra values are ignored.
     */
    private fun processValues(audioValue: Short, ecgValues: List<Short>): AuscultationStreamData {
        val data =
            if (ecgValues.isNotEmpty())
                if (ecgValues.count() > 1) {
                    processSamples(audioValue, ecgValues[0], ecgValues[1])
                } else {
                    processSamples(audioValue, ecgValues[0], null)
                }
            else {
                processSamples(audioValue, null, null)
            }

        val delayedOutputSignal = delayBuffer.processSample(data.unfilteredChannelData.audioSample.int16Value)

        // The filtered channel data is copied, then its audio value is replaced by the delayed
        // unfiltered audio and its channel tag is set, so this channel pairs filtered ECG with
        // delayed raw audio.
        data.delayedAudioFilteredECGData = data.filteredChannelData.copy()
        data.delayedAudioFilteredECGData.audioSample.int16Value = delayedOutputSignal
        data.delayedAudioFilteredECGData.filterChannel = AuscultationFilterChannel.DELAYED_AUDIO_FILTERED_ECG

        return data
    }

    /**
     * Order matters here: lead 1 runs first so that ecgDelayFilterEnabled reflects this sample
     * before the audio filter runs, and recording comes last so that it sees the fully populated
     * data.
     */
    private fun processSamples(
        inputAudioSample: Short,
        inputECGSample: Short?,
        inputECGSampleLead2: Short?
    ): AuscultationStreamData {
        val data = AuscultationStreamData()

        if (inputECGSample != null) {
            audioFilter.ecgDelayFilterEnabled = true
            samplesSinceLastECGValue = 0

            val ecgFilterOutput = ecgFilter.processSample(inputECGSample)
            data.isECGSignalNoise = ecgFilterOutput.isECGSignalNoise
            data.isAdvancedECGSmoothingFilterActive = ecgFilterOutput.isAdvancedSmoothingFilterActive

            data.unfilteredChannelData.ecgSample = ecgFilterOutput.unfilteredSample
            data.filteredChannelData.ecgSample = ecgFilterOutput.filteredSample
            data.filteredNormalizedAudioChannelData.ecgSample = ecgFilterOutput.filteredSample
        } else {
            // Once the counter reaches the cap, this check stops further increments and repeated
            // writes. With ECG arriving every 8th sample the counter peaks at 7, so the delay
            // filter turns off only after 50 straight samples without ECG.
            if (samplesSinceLastECGValue != ECG_DELAY_FILTER_SHUTOFF_COUNT) {
                samplesSinceLastECGValue++
                if (samplesSinceLastECGValue >= ECG_DELAY_FILTER_SHUTOFF_COUNT) {
                    samplesSinceLastECGValue = ECG_DELAY_FILTER_SHUTOFF_COUNT
                    audioFilter.ecgDelayFilterEnabled = false
                }
            }
        }

        // Lead 2 is filtered independently and does not affect the ECG gap counter or the
        // delay-filter flag.
        if (inputECGSampleLead2 != null) {
            val ecgFilterOutputLead2 = ecgLead2Filter.processSample(inputECGSampleLead2)
            data.unfilteredChannelData.ecgSampleLead2 = ecgFilterOutputLead2.unfilteredSample
            data.filteredChannelData.ecgSampleLead2 = ecgFilterOutputLead2.filteredSample
            data.filteredNormalizedAudioChannelData.ecgSampleLead2 = ecgFilterOutputLead2.filteredSample
        }

        // Runs after the ECG branch, so the ECG delay setting used for this audio sample already
        // accounts for whether ECG came with it.
        val filterOutput = audioFilter.processSample(inputAudioSample)

        data.unfilteredChannelData.audioSample = filterOutput.unfilteredSample.copy()
        data.filteredChannelData.audioSample = filterOutput.filteredSample.copy()
        data.filteredNormalizedAudioChannelData.audioSample = filterOutput.filteredNormalizedSample.copy()

        // Copies every upsampled, speaker-optimized output into the slot with the same index; the
        // filter output is expected to hold at least upsampledAndSpeakerOptimizedChannelDataCount
        // entries.
        for (i in 0 until data.upsampledAndSpeakerOptimizedChannelDataCount) {
            data.upsampledAndSpeakerOptimizedChannelData[i].audioSample = filterOutput.upsampledAndSpeakerOptimizedSamples[i].copy()
        }

        // Heart rate is estimated from the filtered audio only, with fixed values for the other
        // arguments; when disabled, the data keeps its default heart-rate fields.
        if (heartRateEnabled) {
            heartRateFilter.processSample(
                data.filteredChannelData.audioSample.int16Value.toDouble(),
                0.0,
                false,
                0.0,
                false,
                false,
                HEART_RATE_FILTER_WINDOW_LEN,
                HEART_RATE_FILTER_WINDOW_SLIDE_LEN
            ).apply {
                data.heartRateAvailable = first
                data.heartRate = second
            }
        }

        unfilteredRecordingHistoryBuffer.add(AuscultationSignalBufferData(inputAudioSample, inputECGSample, inputECGSampleLead2))

        // Initialization ends on the first sample that carries lead 1 ECG, or on any sample once
        // the delay filter has been switched off. That sample reaches the recorder only through
        // the flushed history, because the else branch is skipped.
        if (initializingRecordingSession && (inputECGSample != null || !audioFilter.ecgDelayFilterEnabled)) {
            initializingRecordingSession = false
            // now record data === now can start saving
            recorder.recordUnfilteredPrefixSignalData(unfilteredRecordingHistoryBuffer)
        } else if (!initializingRecordingSession && recorder.isRecording) {
            recorder.recordStreamData(data)
        }

        return data
    }

    /**
     * One ADPCM state per channel, kept across calls because each buffer is decoded relative to
     * the state left by the previous one.
     */
    val pcgState = ADPCM()
    val ecgState = ADPCM()
    val ecgState2 = ADPCM()

    /**
     * Set reset only at the start of a new stream, since it discards the decoder state of all
     * three channels.
     */
    fun decodeAudioData(
        audioSamples: ByteArray,
        ecgLead1Samples: ByteArray?,
        ecgLead2Samples: ByteArray?,
        reset: Boolean
    ): Array<AuscultationStreamData> {
        if (reset) {
            pcgState.reset()
            ecgState.reset()
            ecgState2.reset()
        }

        // Audio is always decoded, even when the buffer is empty.
        val decodedAudioSamples = pcgState.decodeBuffer(audioSamples)

        val filteredLead1Samples =
            if (ecgLead1Samples != null && ecgLead1Samples.isNotEmpty()) {
                ecgLead1Samples
            } else {
                null
            }

        val decodedLead1Samples: ShortArray?
        val decodedLead2Samples: ShortArray?

        if (filteredLead1Samples != null) {
            decodedLead1Samples = ecgState.decodeBuffer(filteredLead1Samples)

            val filteredLead2Samples =
                if (ecgLead2Samples != null && ecgLead2Samples.isNotEmpty()) {
                    ecgLead2Samples
                } else {
                    null
                }

            decodedLead2Samples =
                if (filteredLead2Samples != null) {
                    ecgState2.decodeBuffer(filteredLead2Samples)
                } else {
                    null
                }
        } else {
            decodedLead1Samples = null
            decodedLead2Samples = null
        }

        return processAudioData(
            audioSamples = decodedAudioSamples,
            ecgLead1Samples = decodedLead1Samples,
            ecgLead2Samples = decodedLead2Samples
        )
    }

    /**
     * Produces one result per audio sample. With 80 audio samples and 10 lead 1 samples, ECG is
     * attached at indices 0, 8, …, 72, consuming lead 1 values 0 through 9 in order.
     */
    fun processAudioData(
        audioSamples: ShortArray,
        ecgLead1Samples: ShortArray?,
        ecgLead2Samples: ShortArray?
    ): Array<AuscultationStreamData> {
        val result = mutableListOf<AuscultationStreamData>()
        // An empty array is treated the same as null, so callers can pass either to mean no ECG.
        val filteredEcgLead1Samples =
            if (ecgLead1Samples == null || ecgLead1Samples.isEmpty()) {
                null
            } else {
                ecgLead1Samples
            }

        val filteredEcgLead2Samples =
            if (ecgLead2Samples == null || ecgLead2Samples.isEmpty()) {
                null
            } else {
                ecgLead2Samples
            }

        val pcgSampleCount = audioSamples.size

        filteredEcgLead1Samples?.apply {
            // The audio must be exactly 8 times the ECG length, e.g. 80 audio with 10
            // ECG samples. A mismatch throws IllegalArgumentException before any filter state
            // changes.
            require(pcgSampleCount == 8 * this.size)
        }

        // Lead 2 is checked against the same 8-to-1 ratio even when lead 1 is absent, though it is
        // used only when lead 1 is present.
        filteredEcgLead2Samples?.apply {
            require(pcgSampleCount == 8 * this.size)
        }

        var ecgSampleIndex = 0

        for ((index, sample) in audioSamples.withIndex()) {
            val processStreamData =
                if (index % 8 == 0 && filteredEcgLead1Samples != null && filteredEcgLead1Samples.isNotEmpty()) {
                    val ecgLeadSamples: MutableList<Short> =
                        if (filteredEcgLead2Samples != null && filteredEcgLead2Samples.isNotEmpty()) {
                            mutableListOf(
                                filteredEcgLead1Samples[ecgSampleIndex],
                                filteredEcgLead2Samples[ecgSampleIndex]
                            )
                        } else {
                            mutableListOf(filteredEcgLead1Samples[ecgSampleIndex])
                        }

                    ecgSampleIndex++
                    processValues(sample, ecgLeadSamples)
                } else {
                    processValues(sample, emptyList())
                }

            result.add(processStreamData)
        }

        return result.toTypedArray()
    }

    /**
     * Both leads render the pulse, so the two ECG outputs stay comparable.
     */
    fun render1MillivoltECGReferencePulse() {
        ecgFilter.render1MillivoltReferencePulse()
        ecgLead2Filter.render1MillivoltReferencePulse()
    }

    fun forceNormalizationRecalculation() {
        audioFilter.forceNormalizationRecalculation()
    }

    /**
     * These instances are shared by every caller of the static helpers, so state carries over
     * between calls except where a helper resets it.
     */
    companion object {
        private val adpcmState = ADPCM()

        private val audioUpsampling = AudioUpsamplingAndSpeakerOptimizationFilter()

        private val audioSmoothingFilter = AudioSmoothingFilter()

        private val normalizationGainCalculator = NormalizationGainCalculator()

        const val UNFILTERED_RECORDING_HISTORY_BUFFER_SIZE = 20000
        /**
         * Number of consecutive ECG-less samples after which processSamples disables the audio ECG
         * delay filter.
         */
        const val ECG_DELAY_FILTER_SHUTOFF_COUNT = 50

        const val HEART_RATE_FILTER_WINDOW_LEN: Int = 16384
        const val HEART_RATE_FILTER_WINDOW_SLIDE_LEN: Int = 2000

        fun audioUpsamplingFilterReset() {
            AuscultationManager.audioUpsampling.reset()
        }

        fun audioSmoothingFilterReset() {
            AuscultationManager.audioSmoothingFilter.reset()
        }

        // static funcs for EQ
        @Throws
        fun applyEqualization(
            inputAudioSamples: Array<Short>,
            eqMode: AudioEqualizationMode,
            gain: Double = 1.0
        ): Array<Short> {
            // The output is twice the input length; for example, 3 input samples give 6 output
            // slots.
            val result =
                Array<Short>(2 * inputAudioSamples.size) {
                    0
                }

            // The upsampler is reset before and after the loop, so each call starts fresh; the
            // smoothing filter is not reset, so its equalization state carries across calls.
            audioUpsamplingFilterReset()

            for ((index, sample) in inputAudioSamples.withIndex()) {
                val equalizedAudioSample =
                    audioSmoothingFilter.processSampleForEqualization(
                        sampleValue = (sample.toDouble() * gain).toShortClampedDouble(),
                        eqMode = eqMode
                    )

                // Upsampler outputs for input index i are written from slot 2*i onward, for
                // example slots 4 and 5 for index 2.
                var resultIndex = index * 2
                for (upsampledAudioSample in audioUpsampling.processSample(equalizedAudioSample)) {
                    result[resultIndex++] = upsampledAudioSample.int16Value
                }
            }

            audioUpsamplingFilterReset()

            return result
        }

        @Throws
        fun applyNormalization(
            inputAudioSamples: Array<Short>,
            speaker: Boolean = false,
            buffered: Boolean = false
        ): Array<Short> {
            // In buffered mode the samples pass one by one through the shared smoothing filter,
            // which is reset on both sides of the loop. speaker selects the audio normalization
            // variant.
            if (buffered) {
                audioSmoothingFilterReset()

                val result =
                    Array<Short>(inputAudioSamples.size) {
                        0
                    }

                for ((index, pcgSample) in inputAudioSamples.withIndex()) {
                    result[index] =
                        if (speaker)
                            audioSmoothingFilter.processSampleForAudioNormalization(pcgSample.toDouble()).value.toClampedShort()
                        else
                            audioSmoothingFilter.processSampleForNormalization(pcgSample.toDouble()).value.toClampedShort()
                }

                audioSmoothingFilterReset()

                return result
            } else {
                // In unbuffered mode one gain is computed over the whole array, and speaker
                // selects the lower peak target.
                val normalizationGain =
                    getNormalizationGain(
                        inputAudioSamples,
                        if (speaker) {
                            22936.899999999998
                        } else {
                            31128.649999999998
                        }
                    )

                return inputAudioSamples.map { sample ->
                    (sample * normalizationGain).toClampedShort()
                }.toTypedArray()
            }
        }

        @Throws
        fun applyGainsOrNormalize(
            inputAudioSamples: Array<Short>,
            inputGains: Array<Double>? = null,
            speaker: Boolean = false,
            maximumAbsoluteAmplitude: Double =
                if (speaker) {
                    22936.899999999998
                } else {
                    31128.649999999998
                },
            bufferSize: Int = Constants.AUDIO_NORMALIZATION_BUFFER_SIZE,
            windowSize: Int = Constants.AUDIO_NORMALIZATION_WINDOW_SIZE
        ): Array<Short> {
            // An empty input returns an empty array before any gain is computed.
            if (inputAudioSamples.isEmpty()) {
                return arrayOf()
            }

            if (inputGains != null) {
                require(inputGains.isNotEmpty() && inputGains.count() <= inputAudioSamples.count()) {
                    "Input gains must not be empty and must not exceed the size of input audio samples."
                }

                var modifiedGain = inputGains.first()
                // Integer division: 10 samples and 3 gains give a period of 3, so indices 0, 3 and
                // 6 switch to gains 0, 1 and 2. At index 9 gainIndex is 3, which is not below 3,
                // so gain 2 is kept. The size check above keeps the period at least 1.
                val correctedGainPeriod = inputAudioSamples.count() / inputGains.count()

                return inputAudioSamples.mapIndexed { index, sample ->
                    val gainIndex = index / correctedGainPeriod

                    if (index % correctedGainPeriod == 0 && gainIndex < inputGains.count()) {
                        modifiedGain = inputGains[gainIndex]
                    }

                    (sample * modifiedGain).toClampedShort()
                }.toTypedArray()
            } else if (inputAudioSamples.count() < bufferSize) {
                val normalizationGain =
                    getNormalizationGain(
                        inputAudioSamples,
                        maximumAbsoluteAmplitude
                    )

                return inputAudioSamples.map { sample ->
                    (sample * normalizationGain).toClampedShort()
                }.toTypedArray()
            } else {
                // The first gain covers the first bufferSize samples and is applied until the
                // first recompute point.
                var cachedGain = getNormalizationGain(
                    inputAudioSamples.slice(
                        IntRange(0, (bufferSize - 1))
                    ).toTypedArray(),
                    maximumAbsoluteAmplitude
                )

                return inputAudioSamples.mapIndexed { index, sample ->
                    if (index > bufferSize && index % windowSize == 0) {
                        cachedGain = getNormalizationGain(
                            inputAudioSamples.slice(
                                IntRange(index - bufferSize, index - 1)
                            ).toTypedArray(),
                            maximumAbsoluteAmplitude,
                            smoothed = true
                        )
                    }

                    (sample * cachedGain).toClampedShort()
                }.toTypedArray()
            }
        }

        @Throws
        fun getNormalizationGain(
            inputAudioSamples: Array<Short>,
            maximumAbsoluteAmplitude: Double = 31128.649999999998,
            maximumGainThreshold: Double = 31128.649999999998,
            smoothed: Boolean = false
        ): Double {
            // Samples are converted to doubles and sent to the shared calculator;
            // maximumGainThreshold defaults to the same value as the amplitude target.
            return AuscultationManager.normalizationGainCalculator.calculateGainForSignal(
                inputAudioSamples.map { it.toDouble() },
                maximumAbsoluteAmplitude,
                maximumGainThreshold,
                smoothed
            )
        }

        // static funcs for ADPCM codec
        fun adpcmReset() = adpcmState.reset()

        /**
         * Encoding and decoding share one state object, so call adpcmReset between streams and do
         * not interleave the two directions.
         */
        fun adpcmEncode(samples: ShortArray): ByteArray = adpcmState.encodeBuffer(samples)

        fun adpcmDecode(samples: ByteArray): ShortArray = adpcmState.decodeBuffer(samples)
    }
}
