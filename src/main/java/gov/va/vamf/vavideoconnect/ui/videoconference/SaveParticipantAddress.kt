package gov.va.vamf.vavideoconnect.ui.videoconference

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisServiceResult

import retrofit2.Response

/**
 * Save the participant address
 *
 * @param model - ViewModel
 * @param sessionInfo - ConferenceSessionInfo
 * @param address - new address to be saved
 *
 * Saves the new address for the participant session ID of the session information
 *
 * @return the response of the save request
 */
suspend fun saveParticipantAddress(
    model: ConferenceActivityViewModel,
    sessionInfo: ConferenceSessionInfo,
    address: Address
): Response<VsisServiceResult> {

    // The ID comes from sessionInfo, not from model.myUUID as in retrieveParticipantAddress.
    val participantSessionId = sessionInfo.participantSessionId
    // The response is not checked here, and exceptions reach the caller.
    return model.vsisService.saveParticipantAddress(sessionInfo, participantSessionId, address)
}
