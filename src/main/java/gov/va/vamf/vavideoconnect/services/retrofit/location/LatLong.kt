/*
 * A latitude and longitude pair read from JSON, where either value may be null.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.location

import com.squareup.moshi.Json

data class LatLong (
    @Json(name = "lat") val lat: Double?,
    @Json(name = "lon") val lon: Double?
)
