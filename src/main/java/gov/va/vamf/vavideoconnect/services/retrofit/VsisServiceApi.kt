/*
 * Declares the VSIS endpoints as Retrofit suspend calls; each one sends the same three headers:
 * session token, conference name and Referer. Retrofit omits a header or pin query whose value is
 * null. The paths start with a slash, so they resolve from the root of the base URL's host, and
 * any path in the base URL is ignored. Results come wrapped in a retrofit2 Response, so a non-2xx
 * reply returns normally with a null body. Callers must check isSuccessful before reading the
 * body. Deletions are POSTs to a deleteRequest path, not HTTP DELETE.
 */
package gov.va.vamf.vavideoconnect.services.retrofit

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.EmergencyContact
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.services.api.vsis.request.InviteParticipantRequest
import gov.va.vamf.vavideoconnect.services.api.vsis.request.SaveAddressRequest
import gov.va.vamf.vavideoconnect.services.api.vsis.request.SaveIsVeteranFlagRequest
import gov.va.vamf.vavideoconnect.services.api.vsis.response.SilentSignalResult
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/*
 * VSIS API endpoints
 */
interface VsisServiceApi {

    // Save the veteran flag of a session
    @PUT("/vsis/v2/conferences/{room}/sessions/{uuid}")
    suspend fun saveVeteran(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Path("room") room: String,
        @Path("uuid") uuid: String,
        @Body request: SaveIsVeteranFlagRequest
    ): Response<VsisServiceResult>

    // Delete the veteran flag of a session
    @POST("/vsis/v2/conferences/{room}/sessions/{uuid}/deleteRequest")
    suspend fun deleteVeteran(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Path("room") room: String,
        @Path("uuid") uuid: String,
    ): Response<Boolean>

    // Save a participant address to VSIS
    @PUT("/vsis/v2/conferences/{room}/locations/{uuid}")
    suspend fun saveParticipantAddress(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Path("room") room: String,
        @Path("uuid") uuid: String,
        @Body request: SaveAddressRequest
    ): Response<VsisServiceResult>

    // Get a participant address from VSIS
    @GET("/vsis/v2/conferences/{room}/locations/{uuid}")
    suspend fun requestParticipantAddress(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Path("room") room: String,
        @Path("uuid") uuid: String
    ): Response<VsisServiceResult>

    // Delete a participant address from VSIS
    @POST("/vsis/v2/conferences/{room}/locations/{uuid}/deleteRequest")
    suspend fun deleteParticipantAddress(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Path("room") room: String,
        @Path("uuid") uuid: String,
    ): Response<Boolean>

    // Get all participant addresses from VSIS
    @GET("/vsis/v2/conferences/{room}/locations")
    suspend fun requestAllAddresses(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Path("room") room: String
    ): Response<List<VsisServiceResult>>

    // Send a silent signal to a conference
    @PATCH("/vsis/v2/conferences/{conference-id}/signals")
    suspend fun sendSilentSignal(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Path("conference-id") conferenceId: String,
        @Query("pin") pin: String?,
        @Body silentSignal: SilentSignal
    ): Response<Boolean>

    // E911 validate the patient's address
    @POST("/vsis/v2/patient/e911/addressValidation")
    suspend fun preValidateAddress(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Body address: Address
    ): Response<VsisServiceResult>

    // E911 emergency contact request
    @POST("/vsis/v2/patient/e911/emergencyContact")
    suspend fun requestEmergencyContact(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Body emergencyContact: EmergencyContact
    ):Response<VsisServiceResult>

    /**
     * Reads the silent signals of one session in a conference, so both ids fill path segments.
     * sendSilentSignal instead PATCHes the conference-wide signals path; both pass the pin the
     * same way, as an optional query parameter. The reply body is parsed into SilentSignalResult.
     * When the status is not 2xx, that body is null and the error body holds the server text.
     */
    @GET("/vsis/v2/conferences/{conference-id}/sessions/{session-id}/signals")
    suspend fun retrieveSilentSignals(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Path("conference-id") conferenceId: String,
        @Path("session-id") sessionId: String,
        @Query("pin") pin: String?
    ): Response<SilentSignalResult>

    /**
     * Unlike the other conference calls, the path carries no room or id, so the target conference
     * reaches the server only through the conference-name header and the request body. The Boolean
     * body is present only on a 2xx reply; otherwise callers must read the error body of the
     * Response.
     */
    @POST("/vsis/v2/conferences/invitations")
    suspend fun inviteParticipant(
        @Header("x-vmrsession-token") token: String?,
        @Header("x-conference-name") conference: String?,
        @Header("Referer") referer: String?,
        @Body request: InviteParticipantRequest
    ):Response<Boolean>
}
