/*
 * Holds the common VSIS reply shape, read by Moshi. Every field is nullable and defaults to null,
 * so any of the keys may be missing.
 */
package gov.va.vamf.vavideoconnect.services.retrofit

import com.squareup.moshi.Json
import gov.va.vamf.vavideoconnect.data.model.Address

data class VsisServiceResult(
    @Json(name = "status") val status: Int? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "transferNumber") val transferNumber: String? = null,
    @Json(name = "patientSessionId") val patientSessionId: String? = null,
    @Json(name = "address") val address: Address? = null,
    @Json(name = "isVeteran") val isVeteran: Boolean? = null
)
