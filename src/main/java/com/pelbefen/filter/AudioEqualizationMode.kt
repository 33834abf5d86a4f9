package com.pelbefen.filter

enum class AudioEqualizationMode {
    /**
     * No equalization is applied, and the original audio signal is passed through unchanged.
     * Gain: 0 dB, Linear Gain: 1.0
     */
    NONE,
    /**
     * Wide equalization mode.
     * Filter chain:
     * - High Pass Butterworth filter with cutoff frequency at 35 Hz
     * - High Pass Butterworth filter with cutoff frequency at 55 Hz
     * - Low Pass Butterworth filter with cutoff frequency at 850 Hz
     *
     * Gain: [GAIN_WIDE] dB, Linear Gain: [Math.pow(10.0, GAIN_WIDE / 20.0)]
     */
    WIDE,
    /**
     * Cardiac equalization mode.
     * Filter chain:
     * - High Pass Butterworth filter with cutoff frequency at 35 Hz
     * - High Pass Butterworth filter with cutoff frequency at 55 Hz
     * - Low Pass Butterworth filter with cutoff frequency at 100 Hz
     *
     * Gain: [GAIN_CARDIAC] dB, Linear Gain: [Math.pow(10.0, GAIN_CARDIAC / 20.0)]
     */
    CARDIAC,
    /**
     * Pulmonary equalization mode.
     * Filter chain:
     * - High Pass Butterworth filter with cutoff frequency at 35 Hz
     * - High Pass Butterworth filter with cutoff frequency at 100 Hz
     * - Low Pass Butterworth filter with cutoff frequency at 1000 Hz
     *
     * Gain: [GAIN_PULMONARY] dB, Linear Gain: [Math.pow(10.0, GAIN_PULMONARY / 20.0)]
     */
    PULMONARY,
    /**
     * Diaphragm equalization mode (Biquad filter).
     */
    DIAPHRAGM,
    /**
     * Bell mode equalization (Biquad filter).
     */
    BELL,
    /**
     * Midrange equalization mode (Biquad filter).
     *
     * Gain: [GAIN_MIDRANGE] dB, Linear Gain: [Math.pow(10.0, GAIN_MIDRANGE / 20.0)]
     */
    MIDRANGE,
    /**
     * Extended equalization mode (Biquad filter).
     * Gain: 0 dB, Linear Gain: 1.0
     */
    EXTENDED;

    /**
     * Chains live in the companion and are created once, so every user of a mode shares its filter
     * state. Modes without an entry get a fresh empty chain on each access.
     */
    val filterChain: AudioEqualizationFilterChain
        get() = filterChains[this] ?: AudioEqualizationFilterChain(emptyList())

    /**
     * Every GAIN_* is 0 dB, so each mode currently yields 1.0. A 6 dB setting would give about
     * 1.995.
     */
    val gain: Double
        get() = linearGains[this] ?: 1.0

    val isBiquad: Boolean
        get() = when(this) {
            // Biquad modes have no entry in filterChains, so their filterChain only clamps.
            DIAPHRAGM, BELL, MIDRANGE, EXTENDED -> true
            else -> false
        }

    companion object {
        /**
         * Values in dB; the linear gain is 10^(dB/20).
         */
        private const val GAIN_WIDE: Double = 0.0
        private const val GAIN_CARDIAC: Double = 0.0
        private const val GAIN_PULMONARY: Double = 0.0
        private const val GAIN_MIDRANGE: Double = 0.0

        private val linearGains = mapOf(
            WIDE to Math.pow(10.0, GAIN_WIDE / 20.0),
            CARDIAC to Math.pow(10.0, GAIN_CARDIAC / 20.0),
            PULMONARY to Math.pow(10.0, GAIN_PULMONARY / 20.0),
            MIDRANGE to Math.pow(10.0, GAIN_MIDRANGE / 20.0)
        )
        private val filterChains = mapOf(
            WIDE to AudioEqualizationFilterChain(
                listOf(
                    AudioEqualizationFilterChain.Configuration(low = false, cutoff = 35),
                    AudioEqualizationFilterChain.Configuration(low = false, cutoff = 55),
                    AudioEqualizationFilterChain.Configuration(low = true, cutoff = 850)
                )
            ),
            CARDIAC to AudioEqualizationFilterChain(
                listOf(
                    AudioEqualizationFilterChain.Configuration(low = false, cutoff = 35),
                    AudioEqualizationFilterChain.Configuration(low = false, cutoff = 55),
                    AudioEqualizationFilterChain.Configuration(low = true, cutoff = 100)
                )
            ),
            PULMONARY to AudioEqualizationFilterChain(
                listOf(
                    AudioEqualizationFilterChain.Configuration(low = false, cutoff = 35),
                    AudioEqualizationFilterChain.Configuration(low = false, cutoff = 100),
                    AudioEqualizationFilterChain.Configuration(low = true, cutoff = 1000)
                )
            )
        )
    }
}
