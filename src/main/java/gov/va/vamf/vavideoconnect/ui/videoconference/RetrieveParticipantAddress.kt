package gov.va.vamf.vavideoconnect.ui.videoconference

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo

import kotlin.jvm.internal.Ref

/**
 * Get the address of the participant
 *
 * @param model - ViewModel used
 * @param info - ConferenceSessionInfo
 * @param address - receives the retrieved address
 *
 * Requests the address stored for the own session ID; when the request succeeds
 * with content, the address is stored in [address]. Nothing happens without an own session ID.
 */
suspend fun retrieveParticipantAddress(
    model: ConferenceActivityViewModel,
    info: ConferenceSessionInfo,
    address: Ref.ObjectRef<Address?>
) {
    // Request exceptions are not caught here and reach the caller.
    model.myUUID?.let { participantSessionId ->
        val response = model.vsisService.requestParticipantAddress(
            info, participantSessionId
        )
        // 204 counts as successful but has no body, so it is skipped and address keeps its
        // previous value.
        if (response.isSuccessful && response.code() != 204) {
            val body = response.body()
            // A missing body or address field overwrites address with null.
            address.element = body?.address
        }
    }
}
