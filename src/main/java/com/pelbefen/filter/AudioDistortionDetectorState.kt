package com.pelbefen.filter

/*  State definitions for the duration based distortion detector
 OK: Gain above the threshold, DISTORTED: Gain at or below the threshold */
enum class AudioDistortionDetectorState{
    /**
     * OK while gain is above the threshold; DISTORTED starts a duration count.
     */
    OK, DISTORTED
}
