package com.dorsazo.ekoconnect.analysis

/**
 * The types of analyses which may be run on a [ECRecording]
 */
enum class ECAnalysisClassificationType {

    /**
     * The primary electrical activity of the heart
     */
    ECG,

    HEARTRATE,

    /**
     * Mechanical abnormalities in the heart valves including murmurs, clicks, and other abnormal sounds
     */
    HEARTSOUND,

    EJECTIONFRACTION;

    /**
     * This display text is also what fromString matches, so renaming one changes which input
     * fromString accepts.
     */
    override fun toString() = when (this) {
        HEARTRATE -> "Heart rate analysis"
        HEARTSOUND -> "Heart sound analysis"
        ECG -> "ECG analysis"
        EJECTIONFRACTION -> "Ejection fraction analysis"
    }

    companion object {

        /**
         * Exact, case-sensitive match on toString: "Heart rate analysis" gives HEARTRATE, while
         * "Heart Rate Analysis" gives null.
         */
        fun fromString(value: String) : ECAnalysisClassificationType? {
            when (value) {
                HEARTRATE.toString() -> return HEARTRATE
                HEARTSOUND.toString() -> return HEARTSOUND
                ECG.toString() -> return ECG
                EJECTIONFRACTION.toString() -> return EJECTIONFRACTION
                else -> return null
            }
        }

        /**
         * Response titles use different casing from toString, for example "Heart Rate Analysis"
         * against "Heart rate analysis". Any other title, including null, gives null.
         */
        internal fun fromAnalysisResponseClassification(responseClassification: AnalysisResponseClassification): ECAnalysisClassificationType? {
            when (responseClassification.title) {
                "Heart Rate Analysis" -> return HEARTRATE
                "Heart Sound Analysis" -> return HEARTSOUND
                "ECG Analysis" -> return ECG
                "Ejection Fraction Analysis" -> return EJECTIONFRACTION
                else -> return null
            }
        }
    }
}
