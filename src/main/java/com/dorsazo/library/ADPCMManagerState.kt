package com.dorsazo.library

/**
 * Signals to the ADPCM coder whether there are events to handle.
 */
enum class ADPCMManagerState {
    /** Normal operation */
    NORMAL,

    /** A reset of the audio codec has been requested */
    CODEC_RESET_REQUESTED
}
