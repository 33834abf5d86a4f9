/*
 * Declares suspending Retrofit POST calls to two E911 endpoints; each sends the session token,
 * conference name and Referer as headers plus a JSON body, and returns the raw Response so callers
 * can check the HTTP status before reading the E911ServiceResult body.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.e911

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.EmergencyContact
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**Retrofit interface for the E911 API service
 */

interface E911ServiceApi {
    /**
     * The leading slash makes Retrofit resolve this path from the base URL's host root, dropping
     * any path segment in the base URL.
     */
    @POST("/e911/v1/e911/vvc/addressValidation")
    @Headers("Accept: application/json")
    suspend fun preValidateAddress(
        @Header("x-vmrsession-token") token: String,
        @Header("x-conference-name") conference: String,
        @Header("Referer") referer: String,
        @Body address: Address
    ): Response<E911ServiceResult>

    /**
     * Same three headers as address validation; the reply parses into the same result type.
     */
    @POST("/e911/v1/e911/vvc/emergencyContact")
    @Headers("Accept: application/json")
    suspend fun requestEmergencyContact(
        @Header("x-vmrsession-token") token: String,
        @Header("x-conference-name") conference: String,
        @Header("Referer") referer: String,
        @Body emergencyContact: EmergencyContact
    ): Response<E911ServiceResult>
}
