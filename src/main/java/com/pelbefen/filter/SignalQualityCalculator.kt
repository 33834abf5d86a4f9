package com.pelbefen.filter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * This class calculates the signal quality index (SQI) of either ECG or PCG data and returns/broadcasts them to listeners.
 * It is responsible for managing the data buffer, downsampling, and interfacing with the SignalQualityECG or SignalQualityPCG classes.
 * On initialization, the type of data (ECG or PCG) should be specified to configure the calculator accordingly.
 *
 *  @param type The type of data to be processed (ECG or PCG).
 *  @param lead The lead number to monitor (for ECG, default is 0).
 */
class SignalQualityCalculator(
    private var type: DataType,
    private val lead: Int = 0
) {
    internal var enabled: Boolean = false
    internal var signalQualityReceiver: SignalQualityReceiver? = null
    internal var signalQualityClassifier: SignalQualityClassifier? = null

    private var rollingDataWindowSize: Int = 0
    private var downsampleQuantity = 0
    private var refreshPeriod = 0
    private var refreshCounter = 0
    private var rawValue: Double = -1.0

    /**
     * Sized from the ECG window whatever the type; only the ECG path reads or writes it, and PCG
     * samples go to the mel spectrogram instead.
     */
    private val buffer = LimitedQueue<Double>(ROLLING_DATA_WINDOW_SIZE_ECG)

    /**
     * One coroutine at a time, so buffer, refreshCounter and the cached quality are never touched
     * by two samples at once. Apart from the early null returns, result is invoked from work
     * launched here, after processSample has returned.
     */
    private val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    private var quality: SignalQuality? = null

    private val melSpectrogram: MelSpectrogram?
    private val antialiasingFilter: AntialiasingFilter?
    private val signalQualityEcg: SignalQualityECG?
    private val signalQualityPcg: SignalQualityPCG?

    companion object {
        const val DOWNSAMPLE_QUANTITY_PCG = 2
        const val REFRESH_PERIOD_PCG = 2000
        const val ROLLING_DATA_WINDOW_SIZE_PCG = 8000

        const val DOWNSAMPLE_QUANTITY_ECG = 3
        const val REFRESH_PERIOD_ECG = 250
        // 250 * 4 - 1 = 999 samples; with a step of 3 the classifier gets 333 values (indices 0,
        // 3, ..., 996).
        const val ROLLING_DATA_WINDOW_SIZE_ECG = REFRESH_PERIOD_ECG * 4 -1
    }


    /**
     * Initialize the Signal Quality Calculator.
     * This configures the calculator based on the type of data (ECG or PCG) being processed.
     */
    init {
        when(type)
        {
            DataType.ECG -> {
                // Runs before the helper fields below are assigned, so its reset() sees them as
                // null and skips them; they are created fresh right after.
                initializeForECG()
                melSpectrogram = null
                antialiasingFilter = AntialiasingFilter(type)
                signalQualityEcg = SignalQualityECG()
                signalQualityPcg = null
            }
            DataType.PCG -> {
                initializeForAudio()
                melSpectrogram = MelSpectrogram()
                antialiasingFilter = null
                signalQualityEcg = null
                signalQualityPcg = SignalQualityPCG()
            }
        }
    }

    /**
     * Initializes the Signal Quality Calculator for ECG data processing.
     * Configures downsampling, rolling data window size, and refresh period.
     */
    private fun initializeForECG() {
        this.type = DataType.ECG
        this.rollingDataWindowSize = ROLLING_DATA_WINDOW_SIZE_ECG
        this.downsampleQuantity = DOWNSAMPLE_QUANTITY_ECG
        this.refreshPeriod = REFRESH_PERIOD_ECG
        this.rawValue = -1.0
        reset()
    }

    /**
     * Initializes the Signal Quality Calculator for PCG (audio) data processing.
     * Configures downsampling, rolling data window size, and refresh period.
     */
    private fun initializeForAudio() {
        this.type = DataType.PCG
        this.rollingDataWindowSize = ROLLING_DATA_WINDOW_SIZE_PCG
        this.downsampleQuantity = DOWNSAMPLE_QUANTITY_PCG
        this.refreshPeriod = REFRESH_PERIOD_PCG
        this.rawValue = -1.0
        reset()
    }

    /**
     * Resets the signal quality calculator's internal state.
     * Clears buffers, resets refresh counter, and resets signal quality metrics.
     */
    internal fun reset() {
        refreshCounter = 0
        rawValue = 1.0
        buffer.fill(0.0)
        melSpectrogram?.reset()
        antialiasingFilter?.reset()
        signalQualityEcg?.reset()
        signalQualityPcg?.reset()
    }

    /**
     * Receives a new sample, and processes that data (downsamples and computes the SQI).
     * The receiver will be notified of the resulting SQI.
     * The type of signal is one of [ECG,PCG].
     * The lead is the specific ECG lead this calculator monitors.
     * The result will be returned in a [SignalQuality] bundle.
     * null can be returned if the object is disabled or has not computed an SQI yet.
     *
     * @param sample The sample to process.
     * @param result lambda callback that will receive the SignalQuality bundle (or null) after processing the sample or has not accumulated enough yet
     *
     */
    internal fun processSample(sample: Double, result:(SignalQuality?) -> Unit) {
        // Disabled or unconfigured calls answer null at once and launch nothing, so the sample is
        // not buffered.
        if(!enabled) {
            result(null)
            return
        }

        if(signalQualityReceiver == null || signalQualityClassifier == null) {
            result(null)
            return
        }

        // Captured now so the launched work uses these instances even if the fields are changed or
        // cleared before it runs.
        val signalQualityReceiver = signalQualityReceiver!!
        val signalQualityClassifier = signalQualityClassifier!!

        scope.launch {
            when (type) {
                DataType.ECG -> {

                    // Classification runs every 250 samples over the last 999, so successive
                    // windows share up to 749 samples.
                    buffer.add(sample)
                    refreshCounter++

                    if(refreshCounter >= refreshPeriod) {

                        refreshCounter = 0
                        val input = downsampleAndNormalize().toFloatArray()

                        signalQualityClassifier.interpret(type, input, lead) { values ->

                            if (values.size < 3) {
                                // Thrown inside the classifier callback; if interpret calls back
                                // within this coroutine, the failure cancels scope and every later
                                // launch does nothing.
                                throw IllegalArgumentException("Expected at least 3 values from classifier")
                            }

                            // Scores 1 and 2 are summed and score 0 is left out: [0.1, 0.3, 0.6]
                            // gives 0.9.
                            val sqi: Double = (values[1] + values[2]).toDouble()

                            rawValue = sqi
                            // setEcgSqi and getEcgGoodState accept only lead 1 or 2 and throw for
                            // any other lead.
                            if (lead == 1 || lead == 2) signalQualityEcg?.setEcgSqi(lead, sqi)

                            val quality = SignalQuality()
                            // Index of the highest score, the first one on ties: [0.1, 0.6, 0.3]
                            // gives 1. The fallback 1 is unreachable here because values holds at
                            // least 3 entries.
                            quality.index = values.maxOrNull()?.let { max -> values.indexOfFirst { it == max } } ?: 1
                            quality.rawValue = sqi
                            quality.isValueFreshlyComputed = true
                            quality.good = if (lead == 1 || lead == 2) signalQualityEcg?.getEcgGoodState(lead) ?: false else false

                            this@SignalQualityCalculator.quality = quality

                            // The caller's callback runs before the receiver is notified.
                            result(quality)

                            // send quality to receiver
                            signalQualityReceiver.onSignalQualityUpdate(type, quality, lead)
                        }
                    } else {
                        // Between refreshes the cached instance is handed back with the flag
                        // cleared; the object is shared, so earlier holders see the change too.
                        this@SignalQualityCalculator.quality?.let { quality ->
                            quality.isValueFreshlyComputed = false
                            result(quality)
                        } ?: result(null)
                    }
                }
                DataType.PCG -> {
                    // success stays false until the spectrogram has a frame ready; until then the
                    // last cached quality, or null, is reported.
                    val (success, output) = melSpectrogram!!.processSample(sample)

                    if(success) {

                        val input = MelSpectrogram.flattenMatrix(output)

                        // An empty flattened frame ends processing for this sample with neither
                        // result nor the receiver called.
                        if(input.isNotEmpty()) {
                            signalQualityClassifier.interpret(type, input, lead) { values ->

                                if (values.size < 2) {
                                    throw IllegalArgumentException("Expected at least 2 values from classifier")
                                }

                                // Only score 1 becomes the PCG SQI.
                                val sqi: Double = values[1].toDouble()

                                rawValue = sqi
                                signalQualityPcg?.setPcgSqi(sqi)

                                val quality = SignalQuality()
                                // Fixed at 1, unlike the ECG argmax.
                                quality.index = 1
                                quality.rawValue = sqi
                                quality.isValueFreshlyComputed = true
                                quality.good = signalQualityPcg?.good ?: false

                                this@SignalQualityCalculator.quality = quality

                                result(quality)

                                // send quality to receiver
                                signalQualityReceiver.onSignalQualityUpdate(type, quality, lead)
                            }
                        }
                    } else {
                        this@SignalQualityCalculator.quality?.let { quality ->
                            quality.isValueFreshlyComputed = false
                            result(quality)
                        } ?: result(null)
                    }
                }
            }
        }
    }

    /**
     * Downsamples and normalizes the data.
     * Downsamples the data by a predetermined quantity.
     * Also normalizes the data.
     * Returns an empty list if buffer is empty.
     */
    private fun downsampleAndNormalize(): ArrayList<Float> {

        val output: ArrayList<Float> = ArrayList()

        if (buffer.isEmpty) return output

        // Downsample by periodically dropping samples

        val downsampled = doAntiAliasing((buffer.toList()).toDoubleArray())

        // Keeps every third filtered sample across the full window; indices past the filtered data
        // read as 0.0, so the output is always 333 long.
        for (i in 0 until rollingDataWindowSize step downsampleQuantity) {
            output.add((downsampled.getOrElse(i) { 0.0 }).toFloat())
        }

        // Normalize by the largest magnitude so the values fall within -1 and +1
        val max = output.maxOrNull()
        val min = output.minOrNull()
        // Scale by the larger of max and |min| so values span at most -1 to 1: [-4, 2] becomes
        // [-1, 0.5].
        val maxMag = if (max != null && min != null) {
            maxOf(max, abs(min))
        } else {
            null
        }
        return if (maxMag != null && maxMag != 0f) {
            output.map { it / maxMag }.toCollection(ArrayList())
        } else {
            output // Return as-is if no valid max or it's zero
        }

    }

    /**
     * Anti-aliasing (low-pass filter) the data.
     */
    private fun doAntiAliasing(samples: DoubleArray): DoubleArray {
        // Non-null only for ECG, which is the only path that reaches this.
        return antialiasingFilter!!.processArray(samples)
    }

}
