/*
 * Builds the request body for creating a recording. Position, kind and stance are stored only
 * through setters that turn blank strings into null. When the position matches a known
 * ECAuscultationPosition display name, kind is replaced with that position's recording kind. The
 * init block assigns kind before position, so the derived kind wins over a passed one.
 */
package com.dorsazo.ekoconnect.network.requests

import com.dorsazo.ekoconnect.data.entities.recording.ECAuscultationPosition
import com.dorsazo.ekoconnect.recording.dto.RecordingMetadata
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ECCreateRecordingRequest(

    @Json(name = "amazon_file_name")
    var fileName: String? = null,

    var length: Int? = null,

    position: String? = null,

    kind: String? = null,

    var metadata: RecordingMetadata? = null,

    stance: String? = null

) {
    var kind: String? = null
        set(value) {
            field = nullifyBlankString(value)
        }

    var position: String? = null
        set(value) {
            field = nullifyBlankString(value)
            // Kind is re-derived on every position change, and a matched position whose
            // recordingKind is null clears kind. Setting kind later is not checked against
            // position.
            validateKind()
        }

    var stance: String? = null
        set(value) {
            field = nullifyBlankString(value)
        }

    init {
        validateKind()

        this.stance = stance
        this.kind = kind
        this.position = position
    }

    // A known auscultation position determines the recording kind; unknown positions leave it as is.
    private fun validateKind() {
        this.position?.let { position ->
            ECAuscultationPosition.values().firstOrNull {
                it.displayName == position
            }?.let {
                kind = it.recordingKind?.displayName
            }
        }
    }

    /**
     * Empty and whitespace-only strings, such as "  ", become null.
     */
    private fun nullifyBlankString(value: String?): String? {
        return if (value.isNullOrBlank()) null else value
    }
}
