package com.pelbefen.filter

class ECGNoiseFilter(phaseShift: Int) {
    enum class EDECGNoiseFilterState {
        NORMAL,
        TRANSITION,
        NOISY,
        TRANSITION_NORMAL,
        TRANSITION_CROSSED_THRESHOLD_NEGATIVE,
        TRANSITION_CROSSED_THRESHOLD_POSITIVE,
        TRANSITION_NOISY
    }

    private var currentState: EDECGNoiseFilterState = EDECGNoiseFilterState.NORMAL
    private var currentTransitionState: EDECGNoiseFilterState = EDECGNoiseFilterState.TRANSITION_NORMAL

    private var holdOffCount = 0

    private var transitionCount = 0
    private var transitionSamples = 0
    private var thresholdCrossed = false

    companion object {
        const val LOWER_THRESHOLD = -30000.0
        const val UPPER_THRESHOLD = 30000.0
        // After being classified as noisy, we need to wait for this many samples before we return to a normal state
        const val SAMPLES_HOLD_OFF = 250
        /// If the ECG signal exceeds the threshold value, it moves into the Transitionary state. If it does not return to normal within the window, it is deemed noisy and will be filtered
        const val TRANSITION_THRESHOLD = 10
        const val WINDOW_LENGTH = 30
        // Minimum phase shift accepted by the constructor
        const val MINIMUM_PHASE_SHIFT = 280
    }

    /**
     * The constructor value is scaled by 500/4000. ECGStreamFilter passes 800, giving a 100-sample
     * warm-up, and the 280 minimum gives 35. The init check below tests the unscaled parameter.
     */
    private var phaseShift = (500.0 * phaseShift / 4000.0).toInt()
    private var currentSample = 0.0
    private var sampleCount = 0
    private var isSampleCountReached = false
    private var currentOutputState = 0

    init {
        if (phaseShift < MINIMUM_PHASE_SHIFT) {
            throw IllegalArgumentException("Inputted phase shift must be greater than the minimum value")
        }
    }

    fun reset() {
        //Start off in Normal state
        currentState = EDECGNoiseFilterState.NORMAL;
        currentTransitionState = EDECGNoiseFilterState.TRANSITION_NORMAL;

        //reset hold off count
        holdOffCount = 0;

        //reset transition values
        transitionCount = 0;
        transitionSamples = 0;
        thresholdCrossed = false;

        currentSample = 0.0

        //Check whether we have reached the phase shift time
        //This is the minimum amount of time required to compensation for filter delay induced by zero phase forward-backward filter
        sampleCount = 0;
        isSampleCountReached = false;
    }

    /// Detects noise in the ECG signal - returns TRUE if noise is detected and FALSE if the signal is good (no noise)
    /// NOTE: Until the phase shift time has been reached, TRUE is returned
    fun detectNoise(sampleValue: Double): Boolean {
        currentSample = sampleValue

        //Check whether we have reached the phase shift time
        //This is the minimum amount of time required to compensation for filter delay induced by zero phase forward-backward filter
        if (!isSampleCountReached) {
            // The counter stops once the warm-up is reached, so the equality below fires only
            // once. reset() restarts the warm-up.
            sampleCount++;
        }

        if (sampleCount == phaseShift) {
            isSampleCountReached = true;
        }

        //First, check whether we are in a normal state and try to detect if ECG signal goes out of bounds
        if (currentState == EDECGNoiseFilterState.NORMAL) {
            // Bounds are inclusive. NaN fails both comparisons and is treated as out of bounds.
            if (!(currentSample >= LOWER_THRESHOLD && currentSample <= UPPER_THRESHOLD)) {
                currentState = EDECGNoiseFilterState.TRANSITION;
                //Clear anything that happened before
                currentTransitionState = EDECGNoiseFilterState.TRANSITION_NORMAL;
                transitionCount = 0;
                transitionSamples = 0;
                thresholdCrossed = false;
            }
        }

        //Now, if there is a possibility of noise, determine whether the ECG returns to the safe zone before the threshold incidents that is categorized as noise is reached
        if (currentState == EDECGNoiseFilterState.TRANSITION) {
            // The sample that entered TRANSITION counts as the first window sample and is
            // classified in this same call.
            transitionSamples++

            //Check whether we are already in the noise state of the transition state - and stop bothering with this
            if (currentTransitionState != EDECGNoiseFilterState.TRANSITION_NOISY) {
                //We need to determine whether ECG remains crossing back and forth over the threshold - we determine this as the characteristic of noise
                //So if we go up over the limit, we record
                //	 1. Whether we previously crossed back and forth between threshold lines
                //	 2. Whether we previously got above the limit
                if (currentSample > UPPER_THRESHOLD) {
                    // Each consecutive sample above the upper limit increments transitionCount. A
                    // later excursion after a return to the safe zone, or a jump straight to the
                    // opposite side, marks TRANSITION_NOISY.
                    if (currentTransitionState != EDECGNoiseFilterState.TRANSITION_CROSSED_THRESHOLD_NEGATIVE && thresholdCrossed == false) {
                        //We are just coming out over the threshold since we know the last threshold we hit was not negative
                        currentTransitionState = EDECGNoiseFilterState.TRANSITION_CROSSED_THRESHOLD_POSITIVE;
                        transitionCount++;
                    } else {
                        //We have crossed the same threshold again so noise will be assumed
                        currentTransitionState = EDECGNoiseFilterState.TRANSITION_NOISY;
                        //Reset noise hold off count
                        holdOffCount = 0;
                    }
                } else if (currentSample < LOWER_THRESHOLD) {
                    //Same as above, but we've crossed the negative threshold
                    if (currentTransitionState != EDECGNoiseFilterState.TRANSITION_CROSSED_THRESHOLD_POSITIVE && thresholdCrossed == false) {
                        //We are just coming under the threshold since we know the last threshold we hit was not positive and it does not appear to be a return
                        currentTransitionState = EDECGNoiseFilterState.TRANSITION_CROSSED_THRESHOLD_NEGATIVE;
                        transitionCount++;
                    } else {
                        //We have crossed the same threshold again so noise will be assumed
                        currentTransitionState = EDECGNoiseFilterState.TRANSITION_NOISY;
                        //Reset noise hold off count
                        holdOffCount = 0;
                    }
                } else {
                    //If we are back in the safe zone but have previously hit the otherside of the threshold - we need to flag this
                    if (currentTransitionState == EDECGNoiseFilterState.TRANSITION_CROSSED_THRESHOLD_POSITIVE ||
                        currentTransitionState == EDECGNoiseFilterState.TRANSITION_CROSSED_THRESHOLD_NEGATIVE) {
                        thresholdCrossed = true;
                    }

                    currentTransitionState = EDECGNoiseFilterState.TRANSITION_NORMAL;
                }
            }


            // Decided once, on exactly the 30th sample. Example: 10 samples beyond a threshold
            // within the window reach TRANSITION_THRESHOLD and give NOISY. Otherwise the state
            // returns to NORMAL and the counters are cleared on the next excursion.
            if (transitionSamples == WINDOW_LENGTH) {
                //If we have not returned to a normal state after the window period, we conclude the ECG is noisy
                if (transitionCount >= TRANSITION_THRESHOLD || currentTransitionState == EDECGNoiseFilterState.TRANSITION_NOISY) {
                      // The NOISY block below runs in this same call, so holdOffCount becomes 1 on
                      // this sample.
                      currentState = EDECGNoiseFilterState.NOISY;

                      //Reset noise hold off count
                      holdOffCount = 0;
                }
                else {
                    currentState = EDECGNoiseFilterState.NORMAL;
                }
            }
        }

        if (currentState == EDECGNoiseFilterState.NOISY) {
            holdOffCount++

            //Check whether the ECG has returned under the hold off period - if it hasn't but the ECG has returned to a non-noisy signal, we do not automatically go back to Normal
            if (!(currentSample >= LOWER_THRESHOLD && currentSample <= UPPER_THRESHOLD)) {
                // Any out-of-range sample restarts the count, so NORMAL needs 250 consecutive
                // in-range samples.
                holdOffCount = 0;
            }

            if (holdOffCount == SAMPLES_HOLD_OFF) {
                currentState = EDECGNoiseFilterState.NORMAL;
            }

        }

        //Check whether the state is good
        if (isSampleCountReached) {
            // TRANSITION still reports no noise. Only NOISY reports noise.
            currentOutputState = if ((currentState == EDECGNoiseFilterState.NORMAL) || (currentState == EDECGNoiseFilterState.TRANSITION)) 0 else 1
            return currentOutputState == 1
        } else {
            //We havent progressed to reach the phase shift time
            return true
        }
    }
}
