/*
 * Declares the calls the app makes against the Vsis backend, grouped as guest session and address
 * calls, host session calls, silent signals, participant invites, VMR status, messages and
 * heartbeats. Every call except setConnectionUrl is a suspend function that returns a Retrofit
 * Response, so callers run it from a coroutine and check success themselves instead of catching
 * HTTP errors. Most calls take a ConferenceSessionInfo, and the implementation pulls the session
 * token, conference name, referer, pin and participant session id out of it. The get and getAll
 * session calls take those values as separate strings instead.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.InviteParticipant
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.services.api.vsis.response.AppointmentVMRStatusResult
import gov.va.vamf.vavideoconnect.services.api.vsis.response.SilentSignalResult
import gov.va.vamf.vavideoconnect.services.api.vsis.response.VideoConferenceMessage
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisConnection
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisHostSession
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisServiceResult
import retrofit2.Response

interface VsisService {
    /**
     * Not a suspend call: the implementation stores url on its VsisConnection and returns that
     * same instance.
     */
    fun setConnectionUrl(url:String): VsisConnection

    //Guest Calls
    suspend fun saveVeteran(conferenceSessionInfo: ConferenceSessionInfo, uuid: String): Response<VsisServiceResult>
    suspend fun saveParticipantAddress(conferenceSessionInfo: ConferenceSessionInfo, uuid: String, address: Address): Response<VsisServiceResult>
    suspend fun deleteParticipantAddress(conferenceSessionInfo: ConferenceSessionInfo, uuid: String): Response<Boolean>
    suspend fun requestVeteran(conferenceSessionInfo: ConferenceSessionInfo, uuid: String): Response<VsisServiceResult>
    suspend fun requestParticipantAddress(conferenceSessionInfo: ConferenceSessionInfo, uuid: String): Response<VsisServiceResult>
    suspend fun requestAllAddresses(conferenceSessionInfo: ConferenceSessionInfo): Response<List<VsisServiceResult>>
    /**
     * Parameters come in the order token, referer, conference, uuid, pin, and the implementation
     * reorders them for the API call.
     */
    suspend fun getAllGuestSessions(token: String, referer: String, conference: String, uuid: String, pin: String): Response<List<VsisServiceResult>>
    /**
     * Takes no pin, and the implementation sends it through the same API call that requestVeteran
     * uses.
     */
    suspend fun getGuestSession(token: String, referer: String, conference: String, uuid: String): Response<VsisServiceResult>
    /**
     * Forwards only referer, conference and uuid, so no session token or pin is sent.
     */
    suspend fun veteranDisconnectEvent(conferenceSessionInfo: ConferenceSessionInfo,  uuid: String): Response<String>
    /**
     * The patient's own address, kept under the session's participantSessionId on the locations
     * endpoints.
     */
    suspend fun savePatientInfo(conferenceSessionInfo: ConferenceSessionInfo, patientInfo: PatientInfo, address: Address): Response<VsisServiceResult>
    suspend fun retrievePatientInfo(conferenceSessionInfo: ConferenceSessionInfo): Response<Address>
    suspend fun deletePatientInfo(conferenceSessionInfo: ConferenceSessionInfo): Response<Boolean>

    //Host calls
    suspend fun saveHostSession(conferenceSessionInfo: ConferenceSessionInfo): Response<VsisHostSession>
    suspend fun getAllHostsSessions(token: String, referer: String, conference: String, uuid: String, pin: String): Response<List<VsisHostSession>>
    /**
     * Here pin comes before uuid, the reverse of getAllHostsSessions, so positional callers must
     * follow each signature as written.
     */
    suspend fun getHostSession(token: String, referer: String, conference: String, pin: String, uuid: String): Response<VsisHostSession>
    /**
     * The host is identified by the session's participantSessionId and pin, and no token is sent.
     */
    suspend fun hostDisconnectEvent(conferenceSessionInfo: ConferenceSessionInfo): Response<String>

    //Silent Signal Calls
    suspend fun sendSilentSignal(conferenceSessionInfo: ConferenceSessionInfo, silentSignal: SilentSignal): Response<Boolean>
    suspend fun retrieveSilentSignals(conferenceSessionInfo: ConferenceSessionInfo): Response<SilentSignalResult>

    //Additional Participant Calls
    suspend fun inviteParticipant(conferenceSessionInfo: ConferenceSessionInfo, inviteParticipant: InviteParticipant): Response<Boolean>

    // VMR Calls
    suspend fun retrieveAppointmentVMRStatus(conference: String, type: String, pin: String, aid: String? = null, apptSetId: String? = null): Response<AppointmentVMRStatusResult>

    //Messages
    suspend fun retrieveMessages(conferenceSessionInfo: ConferenceSessionInfo): Response<VideoConferenceMessage>

    //Heartbeat Calls
    suspend fun sendHeartbeat(conferenceSessionInfo: ConferenceSessionInfo, role:String, inWaitingRoom: Boolean? = null): Response<Any>
}
