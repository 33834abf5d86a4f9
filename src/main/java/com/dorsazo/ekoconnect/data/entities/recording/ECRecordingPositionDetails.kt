/*
 * Holds a recording's nullable position, kind and stance, and the Moshi annotation pairs it with
 * the generated JSON adapter.
 */
package com.dorsazo.ekoconnect.data.entities.recording

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ECRecordingPositionDetails (
    val position: ECAuscultationPosition?,
    val kind: ECRecordingKind?,
    val stance: ECRecordingStance?

)
