package com.pelbefen.filter

/**
 * The AudioUpsamplingFilter class is responsible for applying an upsampling filter
 * to the audio signal in a real-time streaming environment.
 *
 * It expects a signal at 8 kHz in which zeros have been inserted between the samples of the
 * original 4 kHz audio signal, and combines two steps:
 *
 * 1. Gain compensation: Each sample is multiplied by the upsampling rate to make up for
 *    the energy lost by the inserted zeros.
 *
 * 2. Low-pass filter: After the gain compensation, this filter attenuates the high-frequency
 *    components introduced by the inserted zeros, interpolating between the original samples.
 *    The cut-off frequency of the low-pass filter is set to the bandlimit of the original signal.
 */
class AudioUpsamplingFilter {
    /**
     * The cutoff is 8000 / 4 = 2000 Hz, the Nyquist limit of the 4 kHz input. Images that zero
     * insertion creates above it are attenuated.
     */
    private val lowPassFilter = EighthOrderLowPassButterworthFilter(UPSAMPLED_SAMPLING_RATE, UPSAMPLED_SAMPLING_RATE / 4)

    fun reset() {
        lowPassFilter.reset()
    }

    fun processSample(sampleValue: Double): Double {
        // Multiplying by 2 restores the amplitude halved by inserting one zero per input sample.
        // The output is clamped to the 16-bit range.
        return lowPassFilter.processSample(sampleValue * UPSAMPLING_RATE).toShortClampedDouble()
    }

    companion object {
        const val AUDIO_SAMPLING_RATE = 4000
        const val UPSAMPLING_RATE = 2
        /**
         * 4000 × 2 = 8000 Hz.
         */
        const val UPSAMPLED_SAMPLING_RATE = AUDIO_SAMPLING_RATE * UPSAMPLING_RATE
    }
}
