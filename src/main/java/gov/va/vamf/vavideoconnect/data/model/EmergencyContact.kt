package gov.va.vamf.vavideoconnect.data.model

import com.squareup.moshi.Json

/**
 * Emergency contact address and callback number
 */
data class EmergencyContact(
        @Json(name = "houseNumber")
        val houseNumber: String,
        @Json(name = "streetName")
        val streetName: String,
        @Json(name = "additionalDetail")
        val additionalDetail: String = "",
        @Json(name = "city")
        val city: String,
        @Json(name = "state")
        val state: String,
        @Json(name = "zipCode")
        val zipCode: String,
        @Json(name = "country")
        val country: String = "USA",
        @Json(name = "callbackNumber")
        val callbackNumber: String,
        @Json(name = "forceCsz")
        val forceCsz: Int = 0
)
