package com.dorsazo.ekoconnect.analysis

/**
 * A structure representing the analysis done on an audio recording.
 *
 * @property classifications A list of [ECAnalysisClassification] for each of the available analyses run on an audio recording
 * @property metrics A list of [ECAnalysisMetric] for the metrics available on a given [ECAnalysisClassification]
 * @property algorithmVersion A version of the algorithm used for analyses
 * @property errors A list of errors if any occurred during the analysis
 */
data class ECRecordingAnalysis(
    val classifications: Array<ECAnalysisClassification> = arrayOf(),
    val metrics: Map<ECAnalysisMetricType, ECAnalysisMetric>? = null,
    val algorithmVersion: String? = null,
    val errors: List<String>? = null
) {
    /**
     * Data-class equality would compare the array by reference, so contentEquals is used to
     * compare the classifications element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ECRecordingAnalysis) return false
        if (!classifications.contentEquals(other.classifications)) return false
        if (metrics != other.metrics) return false
        if (algorithmVersion != other.algorithmVersion) return false
        if (errors != other.errors) return false
        return true
    }

    /**
     * Must stay consistent with equals, so the array is hashed by content. Null fields contribute
     * 0.
     */
    override fun hashCode(): Int {
        var result = classifications.contentHashCode()
        result = 31 * result + (metrics?.hashCode() ?: 0)
        result = 31 * result + (algorithmVersion?.hashCode() ?: 0)
        result = 31 * result + (errors?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * Returns null only when the response or its properties are null. Otherwise it always
         * returns an analysis, even when every field is empty.
         */
        internal fun fromAPIResponse(value: AnalysisResponse?): ECRecordingAnalysis? {
            val properties = value?.properties
            return if (properties != null) {

                // The linked map keeps insertion order: heart rate, then QRS duration, then EMAT.
                // A metric whose response string is null is left out of the map instead of being
                // stored.
                val metricsMap: MutableMap<ECAnalysisMetricType, ECAnalysisMetric> =
                    linkedMapOf()

                ECAnalysisMetric.fromString(properties.heartRate)?.let {
                    metricsMap[ECAnalysisMetricType.HEARTRATE] = it
                }

                ECAnalysisMetric.fromString(properties.qrsDuration)?.let {
                    metricsMap[ECAnalysisMetricType.QRSDURATION] = it
                }

                ECAnalysisMetric.fromString(properties.emat)?.let {
                    metricsMap[ECAnalysisMetricType.EMATPERCENTAGE] = it
                }

                // Classifications that fail conversion are dropped, and a null list becomes an
                // empty array. On this path metrics is never null, though it may be empty.
                ECRecordingAnalysis(
                    classifications = properties.classificationsList?.mapNotNull { ECAnalysisClassification.fromAnalysisResponseClassification(it) }?.toTypedArray() ?: arrayOf(),
                    metrics = metricsMap,
                    algorithmVersion = properties.algorithmVersion,
                    errors = properties.errors,
                )
            } else {
                null
            }
        }
    }
}
