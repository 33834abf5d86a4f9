/*
 * Implements VsisService as a thin adapter over the Retrofit VsisServiceApi. Each method unpacks
 * ConferenceSessionInfo fields into the positional arguments the API expects and returns the API's
 * Response unchanged. Most calls pass conferenceName twice, so their arguments run token,
 * conference, referer, conference, then ids for that call. The patient-info methods add no
 * endpoints of their own and reuse the participant address calls, keyed by participantSessionId.
 * The requests sent by saveVeteran and saveHostSession carry the fixed "VVC_ANDROID" string and
 * the injected appVersion.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.InviteMethod
import gov.va.vamf.vavideoconnect.data.model.InviteParticipant
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.services.api.vsis.request.InviteParticipantRequest
import gov.va.vamf.vavideoconnect.services.api.vsis.request.SaveAddressRequest
import gov.va.vamf.vavideoconnect.services.api.vsis.request.SaveIsVeteranFlagRequest
import gov.va.vamf.vavideoconnect.services.api.vsis.response.AppointmentVMRStatusResult
import gov.va.vamf.vavideoconnect.services.api.vsis.response.SilentSignalResult
import gov.va.vamf.vavideoconnect.services.api.vsis.response.VideoConferenceMessage
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisConnection
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisHostSession
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisServiceApi
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisServiceResult
import javax.inject.Inject
import javax.inject.Named
import retrofit2.Response

class VsisServiceImpl @Inject constructor(
    private val vsisServiceApi: VsisServiceApi,
    private val vsisConnection: VsisConnection
): VsisService {
    /**
     * Filled by field injection from the binding named appVersion once the constructor has run.
     * saveVeteran and saveHostSession read it, and reading it before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    @Named("appVersion")
    lateinit var appVersion: String

    /**
     * Changes the injected connection in place and returns the same object, so any other holder of
     * this VsisConnection also sees the new url.
     */
    override fun setConnectionUrl(url: String): VsisConnection{
        vsisConnection.setUrl(url)
        return vsisConnection
    }

    override suspend fun requestParticipantAddress(conferenceSessionInfo: ConferenceSessionInfo, uuid: String): Response<VsisServiceResult>{
        return vsisServiceApi.requestParticipantAddress(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, uuid)
    }

    override suspend fun saveParticipantAddress(conferenceSessionInfo: ConferenceSessionInfo, uuid: String, address: Address): Response<VsisServiceResult>{
        // The body repeats the uuid and conference name that are also passed as separate arguments
        // below, so both copies must stay in step.
        val request = SaveAddressRequest(uuid, conferenceSessionInfo.conferenceName, address)
        return vsisServiceApi.saveParticipantAddress(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, uuid, request)
    }

    override suspend fun deleteParticipantAddress(conferenceSessionInfo: ConferenceSessionInfo, uuid: String): Response<Boolean>{
        return vsisServiceApi.deleteParticipantAddress(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, uuid)
    }

    override suspend fun savePatientInfo(conferenceSessionInfo: ConferenceSessionInfo, patientInfo: PatientInfo, address: Address): Response<VsisServiceResult> {
        // The current participant's own address is stored by reusing saveParticipantAddress with
        // participantSessionId as the uuid.
        return saveParticipantAddress(conferenceSessionInfo, conferenceSessionInfo.participantSessionId, address)
    }

    override suspend fun retrievePatientInfo(conferenceSessionInfo: ConferenceSessionInfo): Response<Address> {
        // The address is read out of the location result; an error response is handed on as it is.
        val response = requestParticipantAddress(conferenceSessionInfo, conferenceSessionInfo.participantSessionId)
        // Building the success from the original raw response keeps the HTTP code and headers of
        // the location call. If the body or its address is null, the result is a successful
        // Response with a null body.
        return if (response.isSuccessful) Response.success(response.body()?.address, response.raw())
        else Response.error(response.errorBody()!!, response.raw())
    }

    override suspend fun deletePatientInfo(conferenceSessionInfo: ConferenceSessionInfo): Response<Boolean> {
        // Deletes the address stored under the session's own participantSessionId.
        return deleteParticipantAddress(conferenceSessionInfo, conferenceSessionInfo.participantSessionId)
    }

    override suspend fun requestVeteran(conferenceSessionInfo: ConferenceSessionInfo, uuid: String): Response<VsisServiceResult>{
        return vsisServiceApi.requestVeteran(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, uuid)
    }

    override suspend fun saveVeteran(conferenceSessionInfo: ConferenceSessionInfo, uuid: String): Response<VsisServiceResult>{
        // pin and appointmentId come from the session, while "VVC_ANDROID" and appVersion identify
        // the client build in the body.
        val request = SaveIsVeteranFlagRequest(uuid, conferenceSessionInfo.conferenceName, conferenceSessionInfo.pin, conferenceSessionInfo.appointmentId, "VVC_ANDROID",  appVersion )
        return vsisServiceApi.saveVeteran(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, uuid, request)
    }

    override suspend fun getAllGuestSessions(token: String, referer: String, conference: String, uuid: String, pin: String): Response<List<VsisServiceResult>> {
        // The interface takes referer before conference, but the API wants token, conference,
        // referer, conference, so this call both reorders and repeats conference.
        return vsisServiceApi.getAllGuestSessions(token, conference, referer, conference, uuid, pin)
    }

    override suspend fun getAllHostsSessions(token: String, referer: String, conference: String, uuid: String, pin: String): Response<List<VsisHostSession>> {
        return vsisServiceApi.getAllHostsSessions(token, conference, referer, conference, uuid, pin)
    }

    override suspend fun getGuestSession(token: String, referer: String, conference: String, uuid: String): Response<VsisServiceResult> {
        // Uses the same API call as requestVeteran, but the caller supplies token, referer and
        // conference directly instead of a ConferenceSessionInfo.
        return vsisServiceApi.requestVeteran(token, conference, referer, conference, uuid)
    }

    override suspend fun getHostSession(token: String, referer: String, conference: String, pin: String, uuid: String): Response<VsisHostSession> {
        // The interface gives pin before uuid, while this API call takes uuid and then pin, so the
        // two are swapped here.
        return vsisServiceApi.getHostSession(token, conference, referer, conference, uuid, pin)
    }

    override suspend fun saveHostSession(conferenceSessionInfo: ConferenceSessionInfo): Response<VsisHostSession>{
        // The same model serves as the request body, and its fields are positional: conference,
        // participantSessionId, pin, appointmentId, then the client string and appVersion.
        val session = VsisHostSession(conferenceSessionInfo.conferenceName,
            conferenceSessionInfo.participantSessionId,
            conferenceSessionInfo.pin,
            conferenceSessionInfo.appointmentId,
            "VVC_ANDROID",
            appVersion)
        // participantSessionId travels twice, once inside session and once as its own argument.
        return vsisServiceApi.saveHostSession(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, conferenceSessionInfo.participantSessionId, session)
    }


    override suspend fun hostDisconnectEvent(conferenceSessionInfo: ConferenceSessionInfo): Response<String>{
        // Unlike the calls built on the session token, this passes no token and names the
        // conference only once.
        return vsisServiceApi.hostDisconnectEvent(conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, conferenceSessionInfo.participantSessionId, conferenceSessionInfo.pin)
    }

    override suspend fun veteranDisconnectEvent(conferenceSessionInfo: ConferenceSessionInfo, uuid: String): Response<String>{
        // The participant is identified by the uuid argument, not by participantSessionId, and no
        // token or pin is sent.
        return vsisServiceApi.veteranDisconnectEvent(conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, uuid)
    }

    override suspend fun requestAllAddresses(conferenceSessionInfo: ConferenceSessionInfo): Response<List<VsisServiceResult>>{
        // Takes no participant id, so the result is a list covering the whole conference.
        return vsisServiceApi.requestAllAddresses(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName)
    }

    override suspend fun sendSilentSignal(conferenceSessionInfo: ConferenceSessionInfo, silentSignal: SilentSignal): Response<Boolean>{
        // The signal body is sent along with participantSessionId and pin, so the signal is tied
        // to the current participant.
        return vsisServiceApi.sendSilentSignal(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, conferenceSessionInfo.participantSessionId, conferenceSessionInfo.pin, silentSignal)
    }

    override suspend fun retrieveSilentSignals(conferenceSessionInfo: ConferenceSessionInfo): Response<SilentSignalResult>{
        return vsisServiceApi.retrieveSilentSignals(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, conferenceSessionInfo.participantSessionId, conferenceSessionInfo.pin)
    }

    override suspend fun inviteParticipant(conferenceSessionInfo: ConferenceSessionInfo, inviteParticipant: InviteParticipant): Response<Boolean>{
        // inviteMethod picks which slot receives inviteData. For EMAIL with data x the pair is (x,
        // null), and for PHONE it is (null, x). Any other method leaves both slots null.
        // inviteeType is sent as its toString() text.
        val request = InviteParticipantRequest(
            conferenceSessionInfo.conferenceName,
            conferenceSessionInfo.pin,
            conferenceSessionInfo.appointmentId,
            if(inviteParticipant.inviteMethod == InviteMethod.EMAIL) inviteParticipant.inviteData else null,
            if(inviteParticipant.inviteMethod == InviteMethod.PHONE) inviteParticipant.inviteData else null,
            inviteParticipant.inviteeType.toString())
        // The conference name is passed only once here, and it also travels inside the request
        // body.
        return vsisServiceApi.inviteParticipant(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, request)
    }

    override suspend fun retrieveAppointmentVMRStatus(conference: String, type: String, pin: String, aid: String?, apptSetId: String?): Response<AppointmentVMRStatusResult> {
        // orEmpty turns a null aid or apptSetId into an empty string, so neither API argument is
        // ever null. For example, a call with only conference, type and pin sends empty strings
        // for both.
        return vsisServiceApi.retrieveAppointmentVMRStatus( conference, type, pin, aid.orEmpty(), apptSetId.orEmpty())
    }

    override suspend fun retrieveMessages(conferenceSessionInfo: ConferenceSessionInfo): Response<VideoConferenceMessage>{
        // Messages are fetched for the current participant only, keyed by participantSessionId.
        return vsisServiceApi.retrieveMessages(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, conferenceSessionInfo.participantSessionId)    }

    override suspend fun sendHeartbeat(conferenceSessionInfo: ConferenceSessionInfo, role:String, inWaitingRoom: Boolean?): Response<Any>{
        // role sits between the second conference name and participantSessionId. inWaitingRoom is
        // forwarded as given, so when the caller relies on the interface default, null reaches the
        // API.
        return vsisServiceApi.sendHeartbeat(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, conferenceSessionInfo.conferenceName, role,conferenceSessionInfo.participantSessionId, conferenceSessionInfo.pin, inWaitingRoom)
    }
}
