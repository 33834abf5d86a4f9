/*
 * Request body serialized with Moshi that pairs a patient session id and a conference id with the
 * Address to save; every field is required.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.request

import com.squareup.moshi.Json
import gov.va.vamf.vavideoconnect.data.model.Address

data class SaveAddressRequest(
    @Json(name = "patientSessionId")
    val patientSessionId: String,
    @Json(name = "conferenceId")
    val conferenceId: String,
    @Json(name = "address")
    val address: Address
)
