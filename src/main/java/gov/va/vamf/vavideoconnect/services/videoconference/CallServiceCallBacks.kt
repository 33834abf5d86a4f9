/*
 * Receives connection quality changes and the progress of a call reconnection attempt.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

interface CallServiceCallBacks {
    fun connectionQualityChange(quality: ConnectionQuality)
    fun reconnecting()
    fun reconnectCallSuccess()
    fun reconnectCallFailed()
}
