/*
 * Holds pcg and ecg gain factors, defaulting to 4.0 and 1.0.
 */
package com.dorsazo.ui.graph.api

data class EkoGraphGain(val pcgGain: Double = DEFAULT_PCG_GAIN,
                        val ecgGain: Double = 1.0) {
    companion object {
        const val DEFAULT_PCG_GAIN = 4.0
    }
}
