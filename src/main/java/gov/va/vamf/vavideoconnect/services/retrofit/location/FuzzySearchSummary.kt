package gov.va.vamf.vavideoconnect.services.retrofit.location

import com.squareup.moshi.Json

/**
 * Only query, offset and totalResults have defaults; the other fields must be passed when built in
 * code. queryIntent stays untyped as Any?.
 */
data class FuzzySearchSummary (
    @Json(name = "query") val query: String? = null, // do we need to surface this, if so add field at top level for mapping back to query
    @Json(name = "offset") val offset: Int? = 0, // local query offset
    @Json(name = "totalResults") val totalResults: Int? = 0, // total results in query
    @Json(name = "queryType") val queryType: String?,
    @Json(name = "queryTime") val queryTime: Float?,
    @Json(name = "numResults") val numResults: Int?,
    @Json(name = "fuzzyLevel") val  fuzzyLevel: Float?,
    @Json(name = "geoBias") val geoBias: LatLong?,
    @Json(name = "queryIntent") val queryIntent: Any? // TODO look into type
    )
