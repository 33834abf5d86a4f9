package com.pelbefen.filter

/**
 * Second-order Butterworth low-pass: b = K²·norm · [1, 2, 1].
 */
class SecondOrderLowPassButterworthFilter(samplingRate: Int, cutoffFrequency: Int) :
    SecondOrderButterworthFilter(samplingRate, cutoffFrequency, highPass = false)
