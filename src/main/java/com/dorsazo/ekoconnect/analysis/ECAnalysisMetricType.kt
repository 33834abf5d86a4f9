/*
 * Names the metrics an ECG analysis reports; toString gives each a display label and fromString
 * reverses it exactly, so "QRS duration" maps to QRSDURATION while other text, even differently
 * cased, returns null.
 */
package com.dorsazo.ekoconnect.analysis

/**
 * The types of metrics associated on an [ECAnalysisClassificationType.ECG] analysis
 */
enum class ECAnalysisMetricType {

    HEARTRATE,

    EMATPERCENTAGE,

    QRSDURATION;

    override fun toString() = when (this) {
        HEARTRATE -> "Heart rate"
        EMATPERCENTAGE -> "EMAT percentage"
        QRSDURATION -> "QRS duration"
    }

    companion object {
        fun fromString(value: String) : ECAnalysisMetricType? {
            when (value) {
                HEARTRATE.toString() -> return HEARTRATE
                EMATPERCENTAGE.toString() -> return EMATPERCENTAGE
                QRSDURATION.toString() -> return QRSDURATION
                else -> return null
            }
        }
    }
}
