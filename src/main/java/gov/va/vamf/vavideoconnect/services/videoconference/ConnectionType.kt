/*
 * Names two connection kinds; toString returns each one's lowercase text, and the constructor
 * argument is not stored.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

enum class ConnectionType(connection: String) {
    VIDEO("video"),
    AUDIO("audio");

    override fun toString(): String {
        return when (this) {
            VIDEO -> "video"
            AUDIO -> "audio"
        }
    }
}
