/*
 * The top-level fuzzy search reply parsed by Moshi: a summary plus the list of matched results.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.location

import com.squareup.moshi.Json

data class FuzzySearchResponse (
    @Json(name = "summary")
    val summary: FuzzySearchSummary,
    @Json(name = "results")
    val results: List<FuzzySearchResults>
    )
