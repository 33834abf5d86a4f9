package com.pelbefen.filter

import kotlin.math.abs

/** Initializes the normalization gain calculator.
 *
 * @param ignoreNoise Enables detection and removal of extreme noise prior to calculating gain.
 * @param shuntExcessiveNoise Leaves the gain at 1.0 if MAX_NOISE_COUNT or more noise amplitudes
 *                            are detected.
 * @param shuntBackgroundNoise Leaves the gain at 1.0 if the maximum amplitude is below a point where
 *                             bloop and heartbeat is not detectable.
 * */
internal class NormalizationGainCalculator(
    // Enable detection and removal of extreme noise prior to calculating gain.
    private val ignoreNoise: Boolean = true,

    // Shunt signal if excessive noise is detected.
    private val shuntExcessiveNoise: Boolean = false,

    // Shunt signal if maximum value is below a point where bloop and heartbeat is not detectable.
    private val shuntBackgroundNoise: Boolean = true
)
{
    // Enables debug messages
    var logMessages = false

    // Stores the last smoothed gain of a signal.
    private var smoothedGain: Double = 1.0

    /**
     * smoothedGain persists across calls, so each result depends on earlier calls.
     * maximumGainThreshold must be at least 0, otherwise coerceIn throws.
     */
    fun calculateGainForSignal(
        amplitudeArray: List<Double>,
        maximumAbsoluteAmplitude: Double = DEFAULT_MAXIMUM_ABSOLUTE_AMPLITUDE,
        maximumGainThreshold: Double = DEFAULT_MAX_GAIN_THRESHOLD,
        smoothed: Boolean = true
    ) : Double
    {
        // Noise is zeroed in this copy; amplitudeArray is only read.
        val amplitudeArrayWithNoiseRemoved = amplitudeArray.toDoubleArray()
        var noiseAmplitudesDetected = 0
        // Sized to the input so that every sample can be recorded as noise.
        val noiseIndices = IntArray(amplitudeArray.size)

        if (ignoreNoise)
        {
            // Detect indices where noise is detected. Remove a set amount of samples before and
            // after the noise artifact.
            for (i in amplitudeArray.indices)
            {
                val absValue = abs(amplitudeArray[i])

                // Only magnitudes strictly above 2047.9375 count as noise.
                if (absValue > MAXIMUM_NOISE_AMPLITUDE)
                {
                    // Count how many extreme values are found to determine if the signal should be shunted.
                    noiseIndices[noiseAmplitudesDetected++] = i

                    if (logMessages)
                    {
                        println(
                            "NormalizationGainCalculator calculateGainForSignal: Noise detected at $i seconds. " +
                                    "Noise index = ${noiseIndices[noiseAmplitudesDetected-1]}. Total noise amplitudes detected = " +
                                    "$noiseAmplitudesDetected."
                        )
                    }
                }
            }

            // Remove the noise from the signal.
            val amplitudesToRemove = (amplitudeArray.size * MAXIMUM_FACTOR_TO_REMOVE).toInt()
            // amplitudesToRemove is size * 0.067, truncated. For example, 1000 samples give 67,
            // covering noiseIndex - 33 to noiseIndex + 33. Below 15 samples it is 0, and not even
            // the noise sample is zeroed.
            for (i in 0 until noiseAmplitudesDetected)
            {
                val noiseIndex = noiseIndices[i]
                for (j in 0 until amplitudesToRemove)
                {
                    val amplitudeIndex = noiseIndex + j - amplitudesToRemove / 2
                    // Later j values only go further past the end, so the loop stops here. Indices
                    // below 0 are skipped instead.
                    if (amplitudeIndex >= amplitudeArray.size)
                        break

                    // Only allow positive array indexes.
                    if (amplitudeIndex >= 0)
                        amplitudeArrayWithNoiseRemoved[amplitudeIndex] = 0.0
                }
            }
        }

        // Both shunt branches leave targetGain at 1.0 and gainSet false. Excessive noise is
        // checked first and takes precedence. The quiet check uses highestValue after noise
        // removal, so a signal whose only loud parts were noise is shunted as too quiet.
        var targetGain: Double = 1.0
        var gainSet = false

        // Determine the highest absolute value in an amplitudes array that has the noise removed
        // from it. An empty array yields 0.0.
        val highestValue = amplitudeArrayWithNoiseRemoved.maxOfOrNull { abs(it) } ?: 0.0

        // Shunt the signal if the number of noise amplitudes detected is >= MAX_NOISE_COUNT.
        if (shuntExcessiveNoise && noiseAmplitudesDetected >= MAX_NOISE_COUNT)
        {
            if (logMessages)
                println("NormalizationGainCalculator calculateGainForSignal: Excessive noise detected. Shunting signal.")
        }
        // If the signal data amplitude is not greater than a value where bloop and heartbeat would
        // be detectable, shunt the signal.
        else if (shuntBackgroundNoise && highestValue < MINIMUM_BACKGROUND_NOISE_AMPLITUDE)
        {
            if (logMessages)
                println("NormalizationGainCalculator calculateGainForSignal: Signal is too quiet. Shunting signal.")
        }
        else
        {
            // Scale the gain so the highest amplitude reaches the maximum absolute amplitude.
            targetGain = (maximumAbsoluteAmplitude / highestValue).coerceIn(0.0, maximumGainThreshold)
            // If highestValue is 0 and background shunting is off, the division gives Infinity,
            // which coerceIn caps at maximumGainThreshold.
            gainSet = true
        }

        // Smooth the current signal gain based on a given percentage change.
        if (smoothed && gainSet)
            // The gain moves halfway to the target on each call. For example, smoothedGain 1.0 and
            // target 9.0 give 5.0. A shunt, or smoothed = false, sets the gain directly, so
            // smoothing restarts from that value.
            smoothedGain += GAIN_SMOOTHING_FACTOR * (targetGain - smoothedGain)
        else
            smoothedGain = targetGain

        if (logMessages)
            println("NormalizationGainCalculator calculateGainForSignal: Target gain calculated = " +
                    "$targetGain, smoothed gain calculated = $smoothedGain, highest non-noise amplitude = " +
                    "$highestValue")

        return smoothedGain
    }

    /**
     * With the default threshold equal to the default amplitude, the cap only takes effect when
     * highestValue is below 1.0.
     */
    companion object
    {
        // The highest an amplitude is allowed to be in a signal.
        const val DEFAULT_MAXIMUM_ABSOLUTE_AMPLITUDE = 31128.649999999998

        // The highest the gain is allowed to be as when an array has a high percentage of zero-ed
        // values (lots of detected noise or very quiet signals), the gain will scale the signal to
        // MAXIMUM_ABSOLUTE_AMPLITUDE which might be too high and could possibly cause clipping.
        // This value helps to calculate a lower gain in that scenario.
        const val DEFAULT_MAX_GAIN_THRESHOLD = DEFAULT_MAXIMUM_ABSOLUTE_AMPLITUDE

        // For background noise against the microphone.
        private const val MINIMUM_BACKGROUND_NOISE_AMPLITUDE = 100

        // The maximum value an amplitude can be in a signal. Any value over this is considered to be
        // noise. This helps to avoid scaling the gain by excessive noise.
        private const val MAXIMUM_NOISE_AMPLITUDE = 2047.9375

        // The maximum number of noise amplitudes that can be in a signal before the signal
        // should be considered 'noise' and ignored.
        private const val MAX_NOISE_COUNT = 50

        // The percentage of the total signal to remove around noise values. Ie if a signal was 1000
        // samples and the percentage was 0.05, then 50 samples would be removed around a detected
        // noise amplitude, half before it and half after. The range is 0.0-1.0.
        private const val MAXIMUM_FACTOR_TO_REMOVE = 0.067

        // How quickly the gain will seek towards the new value. For example, if 0.5 is used, the
        // gain moves halfway towards the desired value on each call.
        private const val GAIN_SMOOTHING_FACTOR = 0.5
    }
}
