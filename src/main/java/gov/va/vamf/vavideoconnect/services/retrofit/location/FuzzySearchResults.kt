/*
 * One fuzzy search match as parsed by Moshi, with every field nullable.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.location

import com.squareup.moshi.Json

data class FuzzySearchResults (
    @Json(name = "type") val type: String?,
    @Json(name = "id") val id: String?,
    @Json(name = "score") val score: Float?,
    @Json(name = "dist") val dist: Float?,
    @Json(name = "address") val address: FuzzySearchAddress?,
    @Json(name = "position") val position: LatLong?
    ) {
        /**
         * Yields the freeform address text, or an empty string when either the address or its
         * freeform text is null.
         */
        override fun toString(): String {
            if (address == null) return ""
            return address.freeformAddress ?: ""
        }
    }
