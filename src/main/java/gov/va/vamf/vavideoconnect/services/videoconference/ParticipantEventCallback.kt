/*
 * Callback for a participant event's outcome: a success flag, or an error with no details.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

interface ParticipantEventCallback {
    fun onResponse(success: Boolean)

    fun onError()
}
