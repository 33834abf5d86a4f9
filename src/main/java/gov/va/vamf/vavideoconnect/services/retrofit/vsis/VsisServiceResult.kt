/*
 * Holds a response decoded by Moshi. Every field is nullable and defaults to null, so a JSON key
 * that is absent leaves that field null.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.vsis

import com.squareup.moshi.Json
import gov.va.vamf.vavideoconnect.data.model.Address

data class VsisServiceResult(
    @Json(name = "status")
    val status: Int? = null,

    @Json(name = "message")
    val message: String? = null,

    @Json(name = "transferNumber")
    val transferNumber: String? = null,

    @Json(name = "patientSessionId")
    val patientSessionId: String? = null,

    @Json(name = "address")
    val address: Address? = null,

    @Json(name = "appName")
    override val appName: String? =null,

    @Json(name = "appVersion")
    override val appVersion: String? =null
) : VsisSessionVersion
