package com.pelbefen.filter

/**
 * Second-order Butterworth high-pass: b = norm · [1, -2, 1].
 */
class SecondOrderHighPassButterworthFilter(samplingRate: Int, cutoffFrequency: Int) :
    SecondOrderButterworthFilter(samplingRate, cutoffFrequency, highPass = true)
