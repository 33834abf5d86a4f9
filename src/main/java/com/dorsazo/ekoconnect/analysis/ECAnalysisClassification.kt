package com.dorsazo.ekoconnect.analysis

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A structure representing an analysis classification on an audio recording
 * @property title The title summarizing the result.
 * @property iconClass The iconClass to display for a specific analysis
 * @property rating The categorized result of the analysis
 * @property message A more detailed message regarding the analysis
 */
@JsonClass(generateAdapter = true)
data class ECAnalysisClassification(
    @Json(name = "title") val title: String?,
    @Json(name = "icon_class") val iconClass: String?,
    @Json(name = "rating") val rating: ECAnalysisRating?,
    @Json(name = "message") val message: String?
) {
    companion object {
        /**
         * Returns null when the rating is unrecognised or the message is null, so callers using
         * mapNotNull drop the entry. iconClass is always null on this path, and the title is
         * copied even if null.
         */
        internal fun fromAnalysisResponseClassification(responseClassification: AnalysisResponseClassification): ECAnalysisClassification? {
            val rating = ECAnalysisRating.fromAnalysisResponseClassification(responseClassification)
            val message = responseClassification.message

            return if (rating == null || message == null) {
                null
            } else ECAnalysisClassification(
                title = responseClassification.title,
                iconClass = null,
                rating = rating,
                message = message
            )

        }
    }
}
