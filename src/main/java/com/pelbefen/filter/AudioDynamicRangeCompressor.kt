package com.pelbefen.filter

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow

/**
 * Per-sample compressor on a 16-bit scale: it normalises to full scale 1.0, computes the gain in
 * dB, smooths it, rescales and clamps the result.
 */
class AudioDynamicRangeCompressor(
    private val staticGain: Double = 1.0
) {
    private var currentSample: Double = 0.0
    private var compressedSample: Double = 0.0
    
    // Parameters for dynamic compression (minDynamicGain, maxDynamicGain and dynamicGain)
    private var minDynamicGain: Double = 0.0
    private var maxDynamicGain: Double = MAX_DYNAMIC_GAIN
    private var dynamicGain: Double = 1.0
    private val distortionDetector: AudioDistortionDetector = AudioDistortionDetector()
    private var xdB: Double = 0.0
    private var gc: Double = 0.0
    private var gs: Double = 0.0
    private var gLin: Double = 0.0
    private var gsPrev: Double = 0.0
    private var xsc: Double = 0.0

    private var fs: Double = 4000.0 // Sampling frequency in Hz
    private var r: Double = 14.0     // Compression ratio
    private var t: Double = -1.926412544354845 // The compressor threshold in dBV
    private var w: Double = 2.000000000000000  // Soft-knee region width in dBV
    private var ta: Double = 0.001  // Attack time in seconds
    private var tr: Double = 0.004  // Release time in seconds
    /**
     * The soft knee spans -2.926 to -0.926 dBV. These values are computed once from t and w.
     */
    private var softKneeLower: Double = t - w / 2 // Soft-knee lower limit
    private var softKneeUpper: Double = t + w / 2 // Soft-knee upper limit
    /**
     * With fs = 4000 this gives alphaA = 9^(-1/4) ≈ 0.577 and alphaR = 9^(-1/16) ≈ 0.872. After
     * ta*fs = 4 samples (attack) or 16 samples (release), the gap to the target gain shrinks to
     * 1/9.
     */
    private var alphaA = exp(-ln(9.0) / (fs * ta)) // Attack time constant
    private var alphaR = exp(-ln(9.0) / (fs * tr)) // Release time constant
    private var initialRun : Boolean = true // Flag for the initial run to initialize the compressor

    internal var distortionUpdateCallback: AudioDistortionCallback?
        get() = distortionDetector.distortionUpdateCallback
        set(value) {
            distortionDetector.distortionUpdateCallback = value
        }

    fun init() {
        reset()
    }

    /**
     * Resets the AudioDynamicRangeCompressor.
     * Allows processSample to do "initialisation once" logic if it is the first sample after reset
     */
    fun reset() {
        // This only re-seeds the gain smoothing on the next sample; the volume settings are kept.
        initialRun = true
    }
    /**
     * Process a single sample of audio data.
     *
     * @param sampleValue The input sample value.
     * @return A Pair containing the processed sample value (as Double) and a Boolean indicating if the signal is distorted.
     */
    fun processSample(sampleValue: Double): Pair<Double, Boolean> {

        // Full scale is 1.0 (0 dB): an input of 32767 with both gains at 1 gives 1.0.
        currentSample = sampleValue * ((staticGain * dynamicGain) / MAX_VALUE)
        // LOG_OFFSET keeps silence finite: 20*log10(1e-20) = -400 dB.
        xdB = (20 * log10(abs(currentSample + LOG_OFFSET)));

        // Compressor static characteristics
        if (xdB < softKneeLower) {
            // No compression, output equals input
            xsc = xdB
        } else if ((xdB in (softKneeLower)..(softKneeUpper))) {
            // Soft-knee gain curve calculation
            xsc = xdB + (1 / r - 1) * (xdB - softKneeLower).pow(2) / (2 * w);
        } else {
            // Normal compression
            xsc = ((xdB - t) / r) + t;
        }

        // Gain calculation
        gc = xsc - xdB

        // Initialize Gc for the first iteration
        if (initialRun) {
            // Seed the smoother with the first target gain so it doesn't ramp in from a stale or
            // zero value.
            gsPrev = gc
            initialRun = false
        }

        // Determine alpha for attack or release
        val alpha = if (gc < gsPrev) alphaA else alphaR //Take gs previous sample compare with gc

        // Gain smoothing time
        gs = alpha * gsPrev + (1 - alpha) * gc;

        // Linear Gain Calculation
        gLin = 10.0.pow(gs / 20)

        // gc is never positive, because the knee term and the compression term only reduce level.
        // For a 0 dB input, gc ≈ -1.789 dB.
        gsPrev = gs


// Apply static and dynamic gains and calculate the compressed sample value
        compressedSample = (currentSample * gLin) * MAX_VALUE

        // The detector sees the value before toShortClampedDouble, so out-of-range samples reach
        // its range check. It also gets gs in dB to compare against -2.2.
        val isDistorted = distortionDetector.processSample(compressedSample, gs)

        return Pair(compressedSample.toShortClampedDouble(), isDistorted)
    }

    fun setMinDynamicGain(minDynamicGain: Double) {
        // The minimum is bounded by the current maximum, and the maximum only by the current
        // minimum.
        this.minDynamicGain = minDynamicGain.coerceIn(MIN_DYNAMIC_GAIN, maxDynamicGain)
    }

    fun setMaxDynamicGain(maxDynamicGain: Double) {
        this.maxDynamicGain = maxDynamicGain.coerceAtLeast(minDynamicGain)
    }

    fun setVolumeLevel(volumeLevel: Double) {
        val clampedVolumeLevel = volumeLevel.coerceIn(minDynamicGain, maxDynamicGain)
        // Equals 10^(level/10): level 3 gives ≈ 2.0, level 10 gives 10.0 (+20 dB).
        dynamicGain = 10.0.pow(2 * clampedVolumeLevel / 20)
    }

    fun getVolumeLevel(): Double {
        // Returns the linear gain, not the level passed to setVolumeLevel.
        return dynamicGain
    }

    fun getMaxDynamicGain(): Double {
        // Returns the constant, not a value set with setMaxDynamicGain.
        return MAX_DYNAMIC_GAIN
    }

    fun getMinDynamicGain(): Double {
        return MIN_DYNAMIC_GAIN
    }

    internal fun isSignalDistorted(): Boolean {
        return distortionDetector.isDistorted
    }

    companion object {
        private const val LOG_OFFSET = 1e-20 // Minimum value for log calculation to prevent undefined log(0)
        private const val MIN_DYNAMIC_GAIN = 0.0
        private const val MAX_DYNAMIC_GAIN = 10.0
        private const val MAX_VALUE = Short.MAX_VALUE.toDouble()
    }
}
