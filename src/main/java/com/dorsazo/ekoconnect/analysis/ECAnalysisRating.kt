package com.dorsazo.ekoconnect.analysis

/**
 * The possible classification ratings by [ECAnalysisClassification]
 */
enum class ECAnalysisRating {

    /**
     * Indicates that an analysis produced normal results
     */
    NORMAL,

    /**
     * Indicates that an analysis produced abnormal results
     */
    ABNORMAL,

    /**
     * Indicates whether or not an analysis result could be included in either
     * a normal or abnormal category
     */
    UNKNOWN;

    /**
     * fromString accepts only these capitalised forms, so "Normal" matches but "normal" does not.
     */
    override fun toString() = when (this) {
        NORMAL -> "Normal"
        ABNORMAL -> "Abnormal"
        UNKNOWN -> "Unknown"
    }

    companion object {
        fun fromString(value: String): ECAnalysisRating? {
            when (value) {
                NORMAL.toString() -> return NORMAL
                ABNORMAL.toString() -> return ABNORMAL
                UNKNOWN.toString() -> return UNKNOWN
                else -> return null
            }
        }
        
        /**
         * Response ratings are lowercase, and UNKNOWN comes from "categoriesunknown". Any other
         * rating, including null, gives null, which makes ECAnalysisClassification discard the
         * entry.
         */
        internal fun fromAnalysisResponseClassification(responseClassification: AnalysisResponseClassification): ECAnalysisRating? {
            when (responseClassification.rating) {
                "normal" -> return NORMAL
                "abnormal" -> return ABNORMAL
                "categoriesunknown" -> return UNKNOWN
                else -> return null
            }
        }
    }
}
