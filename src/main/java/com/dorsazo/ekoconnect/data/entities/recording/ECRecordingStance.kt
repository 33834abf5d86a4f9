/*
 * Lists the patient postures for a recording, each with a display name; NONE carries null.
 */
package com.dorsazo.ekoconnect.data.entities.recording

enum class ECRecordingStance(val displayName: String?) {
    NONE(null),
    SUPINE("supine"),
    STANDING("standing"),
    SITTING("sitting"),
}
