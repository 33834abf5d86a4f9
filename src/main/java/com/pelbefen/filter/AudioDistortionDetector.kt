package com.pelbefen.filter

/*
    This class detects audio distortion (clipping, ) when DRC is applied
  The inputs are the compressed signal sample and the dynamic gain (in dB)
*/
internal class AudioDistortionDetector {

    var isDistorted: Boolean = false
        private set

    internal var distortionUpdateCallback: AudioDistortionCallback? = null

    private var isDistortionPresent: Boolean = false
    private var currentSample: Double = 0.0
    private var winLen: Int = 0
    private var winCount: Int = 0
    private var distRedThresh: Double = 0.0
    private var distDurThresh: Int = 0
    private var belowThreshCount: Int = 0
    private var fs: Int = 0
    private var state: AudioDistortionDetectorState = AudioDistortionDetectorState.OK
    private var currentGain: Double = 0.0
    /**
     * Keeps one flag per 2 s window; isDistorted is true only when every stored flag is true.
     */
    private val stateBuffer: ArrayDeque<Boolean> by dequeLimiter(4)

    fun reset() {
        // reset() must run before the first sample. Until then winLen and distDurThresh are 0, so
        // no window ever closes and no gain run is ever flagged.
        fs = 4_000  // Sampling rate [Hz]
        distRedThresh = -2.2 // Gain threshold to detect distortion [dB]
        distDurThresh = 25 // Gain period threshold duration for distortion detection [# of samples]
        belowThreshCount = 0 // Number of samples below the distortion threshold
        winLen = 8_000  // 2 sec windows for false positive / negative check
        winCount = 0
        isDistortionPresent = false
        isDistorted = false
        state = AudioDistortionDetectorState.OK // Starting state
        stateBuffer.fill(false) // The signal counts as distorted only if distortion was present in each of the last four windows
    }

    fun processSample(compressedValue: Double, gain : Double): Boolean {
        currentSample = compressedValue
        currentGain = gain

        // If the window length is reached, update the distortion state
        winCount++
        if(winCount == winLen) {
            // Windows close every 8000 samples, 2 s at 4 kHz. With four flags needed, distortion
            // must persist for about 8 s before the flag rises.
            val oldState = isDistorted
            stateBuffer.addLast(isDistortionPresent)
            val allTrue = stateBuffer.all { isStateDistorted -> isStateDistorted }
            isDistorted = allTrue
            if (oldState != isDistorted) {
                distortionUpdateCallback?.onAudioDistortionUpdate(isDistorted)
            }
            // The window closes before the current sample is checked, so this sample counts toward
            // the new window.
            isDistortionPresent = false
            winCount = 0
        }

        // Check if the sample is beyond 16bit signed range
        if ((currentSample > MAX_AMPLITUDE) || (currentSample < MIN_AMPLITUDE)) {
            isDistortionPresent = true
        }

        // Dynamics reduction check
        if (currentGain > distRedThresh) {
            state = AudioDistortionDetectorState.OK
        }  else if (state == AudioDistortionDetectorState.OK) {
            state = AudioDistortionDetectorState.DISTORTED
            // The count restarts only when a new run below the threshold begins.
            belowThreshCount = 0
        }

        if (state == AudioDistortionDetectorState.DISTORTED) {
            // A run flags at exactly 25 samples (6.25 ms at 4 kHz). Only the window where the run
            // reaches that count is marked.
            belowThreshCount++
            if (belowThreshCount == distDurThresh) {
                // Duration detector returned true, set distortion flag to true
                isDistortionPresent = true
            }
        }
        // This reports the decision from the last completed window, not from this sample.
        return isDistorted
    }

    companion object {
        private const val MAX_AMPLITUDE = Short.MAX_VALUE.toFloat()
        private const val MIN_AMPLITUDE = Short.MIN_VALUE.toFloat()
    }
}
