package com.pelbefen.filter

/**
 * ECG filter
 */
class ECGStreamFilter
/**
 * Instantiate a new ECG stream filter for the given lead
 *
 * @param lead The lead must be either 1 or 2.
 * @throws IllegalArgumentException if the lead is not 1 or 2.
 */
constructor(private val lead: Int) {
    /**
     * True if the ECG signal is inverted
     */
    var isSignalInverted: Boolean = false
        private set
    // Starts at 0.0, but reset() sets -1.0. In both cases ecgSQIPositive is false.
    private var ecgSQI: Double = 0.toDouble()
    private var ecgGood: Boolean = false
    // Starts at PULSE_DURATION_SAMPLES, so no pulse is output until
    // render1MillivoltReferencePulse() sets it to 0.
    private var pulseCount = PULSE_DURATION_SAMPLES
    // reset() never clears this, so the 50-sample initialization happens once per instance.
    private var initializationCount = 0
    private val gainCalculator: HardwareECGGainCalculator
    private val basicFilter: BasicBaselineWanderAndSmoothingFilter
    private val advancedFilter: AdvancedBaselineWanderAndSmoothingFilter
    internal var advancedFilterEnabled = true
    private val mainsFilter: MainsFilter
    private val noiseFilter: ECGNoiseFilter
    private val signalQualityCalculator: SignalQualityCalculator

    /**
     * Hardware information of the device
     */
    var hardwareInfo: HardwareInfo
        get() = gainCalculator.hardwareInfo
        set(value) {
            gainCalculator.hardwareInfo = value
        }

    /**
     * The frequency of the mains filter
     */
    internal var mainsFilterFrequency: MainsFilterFrequency
        get() = mainsFilter.frequency
        set(value) {
            mainsFilter.frequency = value
        }

    /**
     * True if the ECG stream filter will calculate and output signal quality values
     */
    internal var signalQualityEnabled: Boolean
        get() = signalQualityCalculator.enabled
        set(value) {
            signalQualityCalculator.enabled = value
        }

    /**
     * Signal quality receiver interface
     */
    var signalQualityReceiver: SignalQualityReceiver?
        get() = signalQualityCalculator.signalQualityReceiver
        set(value) {
            signalQualityCalculator.signalQualityReceiver = value
        }

    /**
     * Signal quality classifier
     */
    var signalQualityClassifier: SignalQualityClassifier?
        get() = signalQualityCalculator.signalQualityClassifier
        set(value) {
            signalQualityCalculator.signalQualityClassifier = value
        }

    //region Internal functions
    init {

        gainCalculator = HardwareECGGainCalculator()
        basicFilter = BasicBaselineWanderAndSmoothingFilter()
        advancedFilter = AdvancedBaselineWanderAndSmoothingFilter()
        advancedFilterEnabled = true
        mainsFilter = MainsFilter()
        // 800 scales to a 100-sample noise warm-up. During warm-up detectNoise returns true and
        // the sample is skipped.
        noiseFilter = ECGNoiseFilter(800)
        signalQualityCalculator = SignalQualityCalculator(DataType.ECG, lead)

        // The members above are already built with the given lead when this throws.
        if (lead != 1 && lead != 2) {
            throw IllegalArgumentException("Invalid lead value $lead")
        }
    }

    /**
     * Reset the filter
     *
     *
     *
     * This should be called when reusing an existing filter instance for another data stream
     *
     * @param resetSignalQualityCalculator if the signal quality calculator is to be reset. Normally true unless intentionally retaining signal quality calculator results.
     */
    fun reset(resetSignalQualityCalculator: Boolean) {
        pulseCount = PULSE_DURATION_SAMPLES
        basicFilter.reset()
        advancedFilter.reset()
        mainsFilter.reset()
        noiseFilter.reset()
        ecgSQI = -1.0
        ecgGood = false

        if (resetSignalQualityCalculator) {
            signalQualityCalculator.reset()
        }
    }

    /**
     * Process an ECG sample
     *
     * @param inputECGSample short ECG sample
     *
     * @return ECGStreamFilterOutput representing all ECG stream filter outputs
     */
    fun processSample(inputECGSample: Short): ECGStreamFilterOutput {
        var qrsDetected = false
        var canConvertToAusc = false
        var ecgSQIOutput = 0.0
        val inputECGSampleObject = AuscultationSample()
        val ecgSampleObject = AuscultationSample()
        var ecgSQIPositive = false
        val noiseDetected: Boolean
        var filteredValue = 0.0

        // For 20 samples the output is the constant 9400 and the input is discarded. The noise
        // filter and initialization count do not advance.
        if (pulseCount < PULSE_DURATION_SAMPLES)
        {
            ecgSampleObject.int16Value = Constants.ONE_MILLIVOLT_ECG_SIGNAL_AMPLITUDE.toClampedShort()
            ecgSampleObject.samplingRate = Constants.SAMPLING_RATE_ECG
            inputECGSampleObject.int16Value = Constants.ONE_MILLIVOLT_ECG_SIGNAL_AMPLITUDE.toClampedShort()
            inputECGSampleObject.samplingRate = Constants.SAMPLING_RATE_ECG

            pulseCount++

            return ECGStreamFilterOutput(
                inputECGSampleObject,
                ecgSampleObject,
                false,
                false,
                false,
                0.0,
                false
            )
        }
        else {
            //region ECG Filter

            //Since this is the first time we are reading the ECG sample - we need to repackage it as an auscultation sample for output from the filter
            inputECGSampleObject.int16Value = inputECGSample
            inputECGSampleObject.samplingRate = Constants.SAMPLING_RATE_ECG


            //region DUO3 Noise Filter
            //For DUO3 skip the ECG noise filter
            val ecgData = inputECGSample.toDouble()
            // The noise detector runs on every non-pulse sample, including during initialization,
            // so its warm-up overlaps the 50 initialization samples.
            noiseDetected = if (hardwareInfo.type == ECGHardwareType.DUO3) false else noiseFilter.detectNoise(inputECGSampleObject.int16Value.toDouble())
            // During initialization, or when noise is detected, the filters are not fed and the
            // output sample is 0.
            if (initializationCount != ECGStreamFilter.INITIALIZATION_PERIOD) {
                //Initialization period - the sample is not processed
                initializationCount++
            } else {
                //Noise filter check
                if (!noiseDetected) {
                    //Did not detect any ECG noise beyond threshold time so we can continue to "process" the signal
                    val preFilterValue =
                        basicFilter.processSample(ecgData)

                    //Apply filter to signal
                    var gain = gainCalculator.gain
                    // The order is basic filter, then mains filter, then gain, then clamp.
                    val mainsFilteredECG = mainsFilter.processSample(preFilterValue)


                    filteredValue =
                        (mainsFilteredECG * gain).toShortClampedDouble()


                    if (advancedFilterEnabled) {
                        // ecgSQI is read before the calculator runs below, so the output carries
                        // the value from earlier samples.
                        ecgSQIOutput = ecgSQI
                        ecgSQIPositive = ecgSQI > 0.0
                        val qrsDetector = advancedFilter.processSample(
                            ecgGood,
                            ecgSQIPositive,
                            filteredValue
                        )
                        qrsDetected = qrsDetector.qrsDetected
                        filteredValue = qrsDetector.filtered
                        canConvertToAusc = qrsDetector.applyFilter

                        //Check signal quality
                        if (signalQualityCalculator.enabled) {

                            // This path feeds qrsDetector.processed, not the filtered output. A
                            // null result drops SQI to -1 and marks the signal not good. A result
                            // that is not freshly computed keeps the previous values.
                            signalQualityCalculator.processSample(qrsDetector.processed) { result ->
                                if (result != null) {
                                    if (result.isValueFreshlyComputed) {
                                        ecgSQI = result.rawValue
                                        ecgGood = result.good
                                    }
                                } else {
                                    ecgSQI = -1.0
                                    ecgGood = false
                                }
                            }

                        }
                    } else {

                        //Check signal quality
                        if (signalQualityCalculator.enabled) {


                            // On this path ecgGood is never updated.
                            signalQualityCalculator.processSample(filteredValue) { result ->
                                if (result != null) {
                                    if (result.isValueFreshlyComputed) {
                                        ecgSQI = result.rawValue
                                    }
                                } else {
                                    ecgSQI = -1.0
                                }
                            }


                        }
                    }



                    //Invert signal if requested
                    if (isSignalInverted) {
                        // Inversion happens after signal quality is computed, so quality always
                        // sees the uninverted signal.
                        filteredValue = filteredValue.invert()
                    }

                }
            }
        }

        ecgSampleObject.int16Value = filteredValue.toClampedShort()
        ecgSampleObject.samplingRate = Constants.SAMPLING_RATE_ECG

        return ECGStreamFilterOutput(
            inputECGSampleObject,
            ecgSampleObject,
            canConvertToAusc,
            qrsDetected,
            ecgSQIPositive,
            ecgSQIOutput,
            noiseDetected
        )
    }


    //endregion


    //region Public interface functions
    //Note: This filter must be reset to reuse it for another stream

    var ECGSignalQualityFilterEnabledState: Boolean
        get() = signalQualityCalculator.enabled
        set(enabled) {
            signalQualityCalculator.enabled = enabled
        }

    fun setMainsFilterFrequency(frequency: MainsFilterFrequency) {
        mainsFilter.frequency = frequency
    }

    fun invertSignal(invertSignal: Boolean) {
        isSignalInverted = invertSignal
    }

    fun render1MillivoltReferencePulse() {
        pulseCount = 0
    }

    companion object {
        //region Internal variables

        /// How many samples that define how long the calibration rectangle is
        const val PULSE_DURATION_SAMPLES = 20

        const val INITIALIZATION_PERIOD = 50
    }

    //endregion
}
