/*
 * Filters ECG samples one at a time through a Kotlin ECGStreamFilter and publishes each sample's
 * signal quality to AudioInterface.instance.ecgSQIIndex. Setting mainsFilterType switches the
 * filter's mains frequency, resets the chain and saves the choice to EDPrefs. reset also restarts
 * a 50-sample warm-up, during which filterSample returns the held value (0 after a reset) instead
 * of the filtered one. Callers share one instance through getInstance.
 */
package com.dorsazo.library

import com.dorsazo.library.jni.enums.EDMainsFilterFrequency
import com.pelbefen.filter.ECGStreamFilter
import com.pelbefen.filter.MainsFilterFrequency
import com.pelbefen.filter.toClampedShort
import kotlin.jvm.JvmStatic

class EDECGFilter {

    /** The Kotlin ECG filter chain that stands for the native one. */
    private val ecgFilter = ECGStreamFilter(lead = 1)

    /**
     * Returns the filtered value at index 0 and the signal quality at index 1; the quality passed
     * in is kept until the filter computes a new one.
     */
    private fun filterValue(value: Double, gain: Float, ecgSQI: Int): DoubleArray {
        // The gain is applied to the raw value before it is turned into a Short, e.g. 1000 with
        // gain 2.5 enters the filter as 2500.
        val output = ecgFilter.processSample((value * gain).toClampedShort())
        val sqi = if (output.isRawSignalQualityValueAvailable) output.rawSignalQualityValue else ecgSQI.toDouble()
        return doubleArrayOf(output.filteredSample.int16Value.toDouble(), sqi)
    }
    private fun setMainsFilterTo60Hz() = ecgFilter.setMainsFilterFrequency(MainsFilterFrequency.SIXTY)
    private fun setMainsFilterTo50Hz() = ecgFilter.setMainsFilterFrequency(MainsFilterFrequency.FIFTY)
    private fun resetNativeECGFilters() = ecgFilter.reset(true)
    /**
     * Returns the inversion state the filter reports after the request, not the requested value.
     */
    fun shouldInvertECG(yesOrNo: Boolean): Boolean {
        ecgFilter.invertSignal(yesOrNo)
        return ecgFilter.isSignalInverted
    }

    /**
     * Value returned during warm-up; after warm-up it is updated with every filtered sample.
     */
    private var lastOutputtedValue: Short = 0
    /**
     * Counts warm-up samples from 0 up to 50 and then stays at 50 until reset.
     */
    private var filterInitializationCount = 0

    /**
     * Starts null, so the filter keeps ECGStreamFilter's starting mains frequency until a type is
     * set; assigning the current value again skips the reset and the save.
     */
    var mainsFilterType: MainsFilterType? = null
        set(value) {
            if (this.mainsFilterType != value) {
                field = value
                when (value) {
                    EDECGFilter.MainsFilterType.SixtyHz -> {
                        setMainsFilterTo60Hz()
                        reset()
                        EDPrefs.save(EDBLEConstants.get(EDBLEConstants.PREFS_MAIN60_ENABLED), true)
                    }

                    EDECGFilter.MainsFilterType.FiftyHz -> {
                        setMainsFilterTo50Hz()
                        reset()
                        EDPrefs.save(EDBLEConstants.get(EDBLEConstants.PREFS_MAIN60_ENABLED), false)
                    }

                    // Null is stored, but the filter frequency and the saved preference stay as
                    // they were.
                    null -> {}
                }
            }
        }

    init {
        reset()
    }

    fun reset() {
        filterInitializationCount = 0
        lastOutputtedValue = 0
        resetNativeECGFilters()
    }

    fun filterSample(value: Short, gain: Float, ecgSQI: Int): Short {
        val outputList = filterValue(value.toDouble(), gain, ecgSQI)
        var outputValue = outputList[0].toInt().toShort()
        val ecgSQI = outputList[1].toInt()
        // The quality is published for every sample, warm-up samples included.
        AudioInterface.instance.ecgSQIIndex = ecgSQI
        // The first 50 samples are held at the last output while the filters settle
        if (filterInitializationCount == 50) {
            // Trace after reset: samples 1 to 50 raise the count from 0 to 50 and return 0; from
            // the 51st sample on, each filtered value is returned and stored.
            lastOutputtedValue = outputValue
        } else {
            filterInitializationCount++
            outputValue = lastOutputtedValue
        }

        return outputValue
    }

    /**
     * Maps the two mains frequencies to display text, whole hertz and the JNI enum
     * EDMainsFilterFrequency, and back.
     */
    enum class MainsFilterType() {
        SixtyHz,
        FiftyHz;

        fun toReadableString(): String = when (this) {
            SixtyHz -> SIXTY_HZ_READABLE
            FiftyHz -> FIFTY_HZ_READABLE
        }

        fun toInt(): Int = when (this) {
            SixtyHz -> SIXTY_HZ_INT
            FiftyHz -> FIFTY_HZ_INT
        }

        fun toEDMainsFilterFrequency(): EDMainsFilterFrequency = when (this) {
            SixtyHz -> EDMainsFilterFrequency.EDMainsFilterFrequencySixtyHz
            FiftyHz -> EDMainsFilterFrequency.EDMainsFilterFrequencyFiftyHz
        }

        companion object {
            fun fromEDMainsFilterFrequency(frequency: EDMainsFilterFrequency): MainsFilterType = when (frequency) {
                EDMainsFilterFrequency.EDMainsFilterFrequencySixtyHz -> SixtyHz
                EDMainsFilterFrequency.EDMainsFilterFrequencyFiftyHz -> FiftyHz
            }

            const val SIXTY_HZ_READABLE: String = "60 Hz"
            const val FIFTY_HZ_READABLE = "50 Hz"
            const val SIXTY_HZ_INT: Int = 60
            const val FIFTY_HZ_INT: Int = 50
        }
    }

    companion object {
        private var instance: EDECGFilter? = null
        @JvmStatic
        fun getInstance(): EDECGFilter {
            if (instance == null)
                instance = EDECGFilter()

            return instance!!
        }
    }


}
