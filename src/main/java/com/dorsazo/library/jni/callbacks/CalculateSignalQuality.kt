package com.dorsazo.library.jni.callbacks

import com.pelbefen.filter.SignalQualityClassifier

/**
 * Calculates the signal quality of the filters' buffered samples: the filters' signal-quality
 * classifier under the name the filter calls use.
 */
typealias CalculateSignalQuality = SignalQualityClassifier
