/*
 * Lists four signals and derives each one's graph index and pixel spacing; every signal reports
 * the same fixed 500 samples per second.
 */
package com.dorsazo.ui.graph.api

import com.dorsazo.ui.graph.config.EkoGraphConfiguration
import com.dorsazo.ui.graph.config.EkoGraphDecoder

enum class EkoGraphSignal {
    pcg,
    ecg1,
    ecg2,
    ecg3;

    fun toGraphIndex(displayMode: EkoGraphDisplayMode): Int {
        // One-based, so pcg in audioAndECG gives 2; a signal the mode lacks gives 0.
        return displayMode.toSignals().indexOf(this) + 1
    }

    fun sampleRateInMillis(): Double {
        // 500 per second becomes 0.5 samples per millisecond.
        return sampleRate() / 1000.0
    }

    fun pixelsPerSample(config: EkoGraphConfiguration): Double {
        return EkoGraphDecoder.pixelsPerSample(config, sampleRateInMillis())
    }

    fun sampleRate(): Double {
        return 500.0
    }
}
