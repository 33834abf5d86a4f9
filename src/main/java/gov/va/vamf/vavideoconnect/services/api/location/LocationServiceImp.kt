/*
 * Implements LocationService by passing the referer and request straight to the Retrofit location
 * API, with no mapping, retry or error handling.
 */
package gov.va.vamf.vavideoconnect.services.api.location

import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchRequest
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchResponse
import gov.va.vamf.vavideoconnect.services.retrofit.location.LocationServiceApi
import javax.inject.Inject
import retrofit2.Response

class LocationServiceImp @Inject constructor(private val fuzzySearchApi: LocationServiceApi): LocationService {

    override suspend fun fuzzySearch(referer: String, request: FuzzySearchRequest): Response<FuzzySearchResponse> {
        return fuzzySearchApi.fuzzySearch(referer, request)
    }
}
