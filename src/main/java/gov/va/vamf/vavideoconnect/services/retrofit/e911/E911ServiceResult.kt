package gov.va.vamf.vavideoconnect.services.retrofit.e911

import com.squareup.moshi.Json

/**
 * Data class for an E911 service result
 * @property status Http Returned Status
 * @property message Result message
 * @property westErrorKey West Return error code, received as a string
 * @property transferNumber Transfer number, may be absent
 */
data class E911ServiceResult(
    @Json(name = "status") val status: Int? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "westErrorKey") val westErrorKey: String? = null,
    @Json(name = "transferNumber") val transferNumber: String? = null
)
