/*
 * Declares a suspending fuzzy location search that takes a referer and a request and returns the
 * raw Retrofit response.
 */
package gov.va.vamf.vavideoconnect.services.api.location

import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchRequest
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchResponse
import retrofit2.Response

interface LocationService {
    suspend fun fuzzySearch(referer: String, request: FuzzySearchRequest): Response<FuzzySearchResponse>
}
