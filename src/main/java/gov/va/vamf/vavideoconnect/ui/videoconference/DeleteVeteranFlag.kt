package gov.va.vamf.vavideoconnect.ui.videoconference

import android.util.Log

import kotlin.jvm.internal.Ref

/**
 * Delete a veteran flag
 *
 * @param status - the operation status after deleting the video flag.
 * @param model: view Model
 * @param uuid: the session of the veteran
 * @param after: a lambda function called with the new status once it is stored
 */
suspend fun deleteVeteranFlag(
    status:  Ref.ObjectRef<String?>,
    model: ConferenceActivityViewModel,
    uuid: String,
    after: (String?) -> Unit
) {
    // Any Exception from the call becomes the error text here, so the caller sees no exception.
    status.element = try {
        model.vsisService.veteranDisconnectEvent(
            model.conferenceSessionInfo(),
            uuid
        )
        "Flag is deleted"
    } catch (e: Exception) {
        Log.e("ConferenceActivityViewModel", "guests/disconnectEvent error: ${e.stackTraceToString()}")
        "Error in deleting veteran flag"
    }
    after(status.element)

}
