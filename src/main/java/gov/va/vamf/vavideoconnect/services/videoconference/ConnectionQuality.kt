package gov.va.vamf.vavideoconnect.services.videoconference

// TODO: Replace this with something meaningful
enum class ConnectionQuality {
    /**
     * Declared best to worst; ConnectionMonitor compares values by this order.
     */
    UNKNOWN,
    GOOD,
    OKAY,
    BAD,
    TERRIBLE
}
