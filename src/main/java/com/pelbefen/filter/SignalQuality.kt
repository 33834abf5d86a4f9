package com.pelbefen.filter

/**
 * One signal quality result from SignalQualityCalculator: the classifier's class index, the raw
 * score, the debounced good state, and whether it was computed for this sample or is the cached
 * earlier result.
 */
class SignalQuality {
    var index: Int = 0
        internal set
    var rawValue: Double = 0.0
        internal set
    var good: Boolean = false
        internal set
    var isValueFreshlyComputed: Boolean = false
        internal set
}
