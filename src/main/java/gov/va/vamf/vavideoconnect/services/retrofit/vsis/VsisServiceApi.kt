/*
 * Retrofit declaration of the conference-service calls. Each call is a suspend function that
 * returns Response<T>, so an HTTP error status arrives as a response the caller must check with
 * isSuccessful, not as an exception. Most calls send the same three headers (session token,
 * conference name and Referer) and name a conference and a session through path segments. Several
 * calls also pass a conference pin, as conference-pin or host-conference-pin. Each path starts
 * with a slash, so it resolves from the root of the base URL's host and drops any path in the base
 * URL. In sendHeartbeat, a null inWaitingRoom leaves that query out entirely.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.vsis

import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.services.api.vsis.request.InviteParticipantRequest
import gov.va.vamf.vavideoconnect.services.api.vsis.request.SaveAddressRequest
import gov.va.vamf.vavideoconnect.services.api.vsis.request.SaveIsVeteranFlagRequest
import gov.va.vamf.vavideoconnect.services.api.vsis.response.AppointmentVMRStatusResult
import gov.va.vamf.vavideoconnect.services.api.vsis.response.SilentSignalResult
import gov.va.vamf.vavideoconnect.services.api.vsis.response.VideoConferenceMessage

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations. Path values are
 * URL-encoded before they are inserted, so a room or uuid that contains a slash stays one segment.
 * Retrofit rejects a path value of "." or ".." to keep the path from being escaped. Header and
 * query parameters are non-null Kotlin types except inWaitingRoom, so they are always sent.
 */
interface VsisServiceApi {

    /**
     * POSTs the invitation body with the three session headers and decodes the reply as a Boolean.
     * A success reply with status 204 or 205 gives a null body(), so a true value cannot be
     * assumed even when isSuccessful is true.
     */
    @POST("/vsis/v3/conferences/invitations")
    suspend fun inviteParticipant(@Header("x-vmrsession-token") token: String,
                          @Header("x-conference-name") conference: String,
                          @Header("Referer") referer: String,
                          @Body request: InviteParticipantRequest): Response<Boolean>

    /**
     * This is the only call without headers. Alias, type, pin and both appointment ids all travel
     * as query parameters. Because each is a non-null String, an empty value is still sent as an
     * empty parameter, for example pin= with nothing after it.
     */
    @GET("/vsis/v3/appointments/status")
    suspend fun retrieveAppointmentVMRStatus(@Query("alias") conference: String,
                                     @Query("type") type: String,
                                     @Query("pin") pin: String,
                                     @Query("appointmentId") aid: String,
                                     @Query("appointmentSetId") apptSetId: String): Response<AppointmentVMRStatusResult>

    /**
     * Guest session paths appear here as {conference-id}/sessions/guests/{session-id} and
     * elsewhere as {room}/sessions/guests/{uuid}. The placeholder names differ, but the segment
     * layout is the same. The conference value in the path is passed separately from the
     * x-conference-name header, and nothing in these declarations requires the two to match.
     */
    @GET("/vsis/v3/conferences/{conference-id}/sessions/guests/{session-id}/messages")
    suspend fun retrieveMessages(@Header("x-vmrsession-token") token: String,
                         @Header("x-conference-name") conference: String,
                         @Header("Referer") referer: String,
                         @Path("conference-id") conferenceId: String,
                         @Path("session-id") sessionId: String): Response<VideoConferenceMessage>

    // Get address for a participant
    @GET("/vsis/v3/conferences/{room}/locations/{uuid}")
    suspend fun requestParticipantAddress(@Header("x-vmrsession-token") token: String,
                                  @Header("x-conference-name") conference: String,
                                  @Header("Referer") referer: String,
                                  @Path("room") room: String,
                                  @Path("uuid") uuid: String): Response<VsisServiceResult>

    // Get address for all participant
    @GET("/vsis/v3/conferences/{room}/locations")
    suspend fun requestAllAddresses(@Header("x-vmrsession-token") token: String,
                            @Header("x-conference-name") conference: String,
                            @Header("Referer") referer: String,
                            @Path("room") room: String): Response<List<VsisServiceResult>>

    // Delete address for a participant
    @POST("/vsis/v3/conferences/{room}/locations/{uuid}/deleteRequest")
    suspend fun deleteParticipantAddress(@Header("x-vmrsession-token") token: String,
                                 @Header("x-conference-name") conference: String,
                                 @Header("Referer") referer: String,
                                 @Path("room") room: String,
                                 @Path("uuid") uuid: String): Response<Boolean>

    // HOST REQUESTS
    // Verify if host getting silent signals
    @GET("/vsis/v3/conferences/{conference-id}/sessions/hosts/{session-id}/signals")
    suspend fun retrieveSilentSignals(@Header("x-vmrsession-token") token: String,
                              @Header("x-conference-name") conference: String,
                              @Header("Referer") referer: String,
                              @Path("conference-id") conferenceId: String,
                              @Path("session-id") sessionId: String,
                              @Query("conference-pin") pin: String): Response<SilentSignalResult>

    // Call host save code
    @PUT("/vsis/v3/conferences/{conference-id}/sessions/hosts/{session-id}")
    suspend fun saveHostSession(@Header("x-vmrsession-token") token: String,
                        @Header("x-conference-name") conference: String,
                        @Header("Referer") referer: String,
                        @Path("conference-id") conferenceId: String,
                        @Path("session-id") uuid: String,
                        @Body hostSession: VsisHostSession): Response<VsisHostSession>

    // VETERAN REQUESTS
    // Get Veteran status
    @GET("/vsis/v3/conferences/{room}/sessions/guests/{uuid}")
    suspend fun requestVeteran(@Header("x-vmrsession-token") token: String,
                       @Header("x-conference-name") conference: String,
                       @Header("Referer") referer: String,
                       @Path("room") room: String,
                       @Path("uuid") uuid: String): Response<VsisServiceResult>

    // Updates Veteran status
    @PUT("/vsis/v3/conferences/{room}/sessions/guests/{uuid}")
    suspend fun saveVeteran(@Header("x-vmrsession-token") token: String,
                    @Header("x-conference-name") conference: String,
                    @Header("Referer") referer: String,
                    @Path("room") room: String,
                    @Path("uuid") uuid: String,
                    @Body request: SaveIsVeteranFlagRequest): Response<VsisServiceResult>

    // Save participant address
    @PUT("/vsis/v3/conferences/{room}/locations/{uuid}")
    suspend fun saveParticipantAddress(@Header("x-vmrsession-token") token: String,
                               @Header("x-conference-name") conference: String,
                               @Header("Referer") referer: String,
                               @Path("room") room: String,
                               @Path("uuid") uuid: String,
                               @Body request: SaveAddressRequest): Response<VsisServiceResult>

    // Get all Guest Sessions
    @GET("/vsis/v3/conferences/{conference}/sessions/guests")
    suspend fun getAllGuestSessions(@Header("x-vmrsession-token") token: String,
                            @Header("x-conference-name") conferenceHeader: String,
                            @Header("Referer") referer: String,
                            @Path("conference") conference: String,
                            @Query("host-session-id") uuid: String,
                            @Query("host-conference-pin") pin:String): Response<List<VsisServiceResult>>

    /**
     * Lists host sessions as VsisHostSession items, which carry appName and appVersion. A host
     * session id and pin go in the host-session-id and host-conference-pin queries, the same way
     * as in getAllGuestSessions. The conference appears both as a path segment and in the
     * x-conference-name header. If the status is an error, body() is null and the list is only
     * available through errorBody.
     */
    @GET("/vsis/v3/conferences/{conference}/sessions/hosts")
    suspend fun getAllHostsSessions(@Header("x-vmrsession-token") token: String,
                            @Header("x-conference-name") conferenceHeader: String,
                            @Header("Referer") referer: String,
                            @Path("conference") conference: String,
                            @Query("host-session-id") uuid: String,
                            @Query("host-conference-pin") pin:String): Response<List<VsisHostSession>>

    /**
     * Reads one host session by its id. Unlike the two list calls, its pin query is named
     * conference-pin, matching retrieveSilentSignals, hostDisconnectEvent, sendHeartbeat and
     * sendSilentSignal. It returns the same VsisHostSession shape that saveHostSession sends and
     * receives, so conferencePin may arrive null or as the empty string default.
     */
    @GET("/vsis/v3/conferences/{conference}/sessions/hosts/{session-id}")
    suspend fun getHostSession(@Header("x-vmrsession-token") token: String,
                       @Header("x-conference-name") conferenceHeader: String,
                       @Header("Referer") referer: String,
                       @Path("conference") conference: String,
                       @Path("session-id") uuid: String,
                       @Query("conference-pin") pin: String): Response<VsisHostSession>

    // Call veteran exit
    @POST("/vsis/v3/conferences/{room}/sessions/guests/{uuid}/disconnectEvent")
    suspend fun veteranDisconnectEvent(@Header("Referer") referer: String,
                               @Path("room") room: String,
                               @Path("uuid") uuid: String): Response<String>

    // Call host exit
    @POST("/vsis/v3/conferences/{conference-id}/sessions/hosts/{session-id}/disconnectEvent")
    suspend fun hostDisconnectEvent(@Header("Referer") referer: String,
                            @Path("conference-id") conferenceId: String,
                            @Path("session-id") uuid: String,
                            @Query("conference-pin") pin: String): Response<String>

    // Keep the session alive
    @PATCH("/vsis/v3/conferences/{conference-id}/sessions/{role}/{session-id}/heartbeat")
    suspend fun sendHeartbeat(@Header("x-vmrsession-token") token: String,
                      @Header("x-conference-name") conference: String,
                      @Header("Referer") referer: String,
                      @Path("conference-id") conferenceId: String,
                      @Path("role") role: String,
                      @Path("session-id") sessionId: String,
                      @Query("conference-pin") pin: String,
                      @Query("in-waiting-room") inWaitingRoom: Boolean?): Response<Any>

    // Send a silent signal from a guest
    @PATCH("/vsis/v3/conferences/{conference-id}/sessions/guests/{session-id}/signals")
    suspend fun sendSilentSignal(@Header("x-vmrsession-token") token: String,
                         @Header("x-conference-name") conference: String,
                         @Header("Referer") referer: String,
                         @Path("conference-id") conferenceId: String,
                         @Path("session-id") sessionId: String,
                         @Query("conference-pin") pin: String,
                         @Body silentSignal: SilentSignal): Response<Boolean>
}
