/*
 * Pairs each permission action with its lowercase action string, and fromAction looks a constant
 * up from that string.
 */
package com.dorsazo.ekoconnect.data.entities

public enum class AuthorizableActions(val action: String) {
    CREATE_RECORDING("recording_create"),
    CREATE_LIVESTREAM("stream_create"),
    RECORDING_ANALYSIS("analysis"),
    RECORDING_PDF_V2("pdf_v2"),
    RECORDING_PUBLIC_URL("public_url"),
    RECORDING_SOUND("sound");

    companion object {
        /**
         * Returns the first constant whose action string matches exactly, or null for an unknown
         * or differently cased string.
         */
        fun fromAction(action : String): AuthorizableActions? {
            return values().firstOrNull { it.action == action }
        }
    }
}
