/*
 * Retrofit endpoint for fuzzy location search: a suspending POST sends the request as its JSON
 * body and returns the whole Response.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.location

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface LocationServiceApi {

    @Headers(
        "Accept: application/json"
    )
    /**
     * Because the return type is Response, a non-2xx status does not throw, so callers must check
     * success themselves.
     */
    @POST("/location/v1/fuzzySearch")
    suspend fun fuzzySearch(
        @Header("Referer") referer: String,
        @Body request: FuzzySearchRequest
    ): Response<FuzzySearchResponse>

}
