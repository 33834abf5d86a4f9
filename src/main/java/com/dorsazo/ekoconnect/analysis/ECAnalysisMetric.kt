package com.dorsazo.ekoconnect.analysis

/**
 * A structure representing the metrics of an analyzed audio recording.
 *
 * Metric values may be nil if the value for a given metric was unable to be calculated.
 *
 * @property value The value of the analysis metric.
 * @property unit An optional unit of measure for the analysis metric.
 */
data class ECAnalysisMetric(
    /**
     * The value of the analysis metric.
     */
    val value: String?,

    /**
     * An optional unit of measure for the analysis metric.
     */
    val unit: String?
) {
    /**
     * Returns an empty string when value is null or blank, even if unit is set. "%" is joined
     * without a space ("42%"); other units get one ("72 bpm").
     */
    override fun toString() = when {
        value.isNullOrBlank() -> ""
        unit.isNullOrBlank() -> "$value"
        unit == "%" -> "$value${unit}"
        else -> "$value $unit"
    }

    companion object {
        /**
         * Splits on single spaces. Exactly two parts become value and unit ("72 bpm"). Any other
         * count keeps the whole string as value, for example "1 2 3" or "". Null input gives null.
         */
        fun fromString(inputString: String?): ECAnalysisMetric? {
            inputString?.let {
                val parts = it.split(" ")
                return if (parts.size == 2) {
                    ECAnalysisMetric(value = parts[0], unit = parts[1])
                } else {
                    ECAnalysisMetric(value = inputString, unit = null)
                }
            }
                ?: return null
        }
    }
}
