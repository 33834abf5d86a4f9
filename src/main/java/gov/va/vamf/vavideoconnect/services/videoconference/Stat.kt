package gov.va.vamf.vavideoconnect.services.videoconference

/**
 * Packet counts recorded at a given timestamp.
 */
data class Stat(
    var timestamp: Double,
    var packetsReceived: Int,
    var packetsLost: Int
)
