/*
 * Lists the body areas a recording can target, each with an optional display name; NONE has a null
 * display name.
 */
package com.dorsazo.ekoconnect.data.entities.recording

enum class ECRecordingKind(val displayName: String?) {
    NONE(null),
    BOWEL("bowel"),
    HEART("heart"),
    LUNG("lung"),
    OTHER("");
}
