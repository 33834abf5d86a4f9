/*
 * Holds one position entry. Every field is optional and defaults to null, and stance has no @Json
 * name, so its JSON key is simply "stance".
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ECRecordingPosition(
    @Json(name = "kind")
    val kind: String? = null,
    @Json(name = "position")
    val position: String? = null,
    @Json(name = "label_short")
    val shortLabel: String? = null,
    @Json(name = "label_long")
    val longLabel: String? = null,
    var stance: String? = null
) {
    override fun toString(): String {
        // Blank or null labels are replaced, so longLabel null with kind "x" prints "No Position -
        // x".
        val longLabel = if (longLabel.isNullOrBlank()) "No Position" else longLabel
        val kind = if (kind.isNullOrBlank()) "No Kind" else kind
        return "$longLabel - $kind"
    }
}
