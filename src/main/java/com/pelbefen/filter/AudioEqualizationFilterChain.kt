/*
 * Builds one second-order Butterworth filter per configuration, low-pass or high-pass, all at a
 * fixed 4000 Hz rate. Each sample runs through them in list order, and the result goes through
 * toShortClampedDouble.
 */
package com.pelbefen.filter

class AudioEqualizationFilterChain(configurations: List<Configuration>) {

    private val filters: List<SecondOrderButterworthFilter> = configurations.map { config ->
        if (config.low) {
            SecondOrderLowPassButterworthFilter(4000, config.cutoff)
        } else {
            SecondOrderHighPassButterworthFilter(4000, config.cutoff)
        }
    }
    fun reset() {
        filters.forEach { it.reset() }
    }
    fun processSample(sampleValue: Double): Double {
        // With an empty configuration list, the sample reaches the final conversion unchanged.
        var output = sampleValue
        filters.forEach { filter ->
            output = filter.processSample(output)
        }
        return output.toShortClampedDouble()
    }
    data class Configuration(val low: Boolean, val cutoff: Int)
}
