package com.dorsazo.ekoconnect.device.dto

import com.dorsazo.library.EDLibCore

/**
 * Signal Quality Detection
 *
 * Quality of the audio signal, mapped from the signal quality reported by the SDK.
 */

enum class ECSignalQuality {
    /**
     * The audio signal is good.
     */
    high,

    /**
     * The audio signal is NOT good enough.
     */
    low,

    /**
     * The signal quality is not known.
     */
    unknown;

    companion object {
        /**
         * A null input, and any value other than good or weak, becomes unknown, so callers never
         * receive null.
         */
        internal fun fromEDSignalQuality(sqi: EDLibCore.EDSignalQuality?): ECSignalQuality {
            return when (sqi) {
                EDLibCore.EDSignalQuality.EDSignalQualityGood -> high
                EDLibCore.EDSignalQuality.EDSignalQualityWeak -> low
                else -> unknown
            }
        }
    }
}
