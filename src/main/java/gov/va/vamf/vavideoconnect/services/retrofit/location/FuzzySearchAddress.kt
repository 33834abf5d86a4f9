package gov.va.vamf.vavideoconnect.services.retrofit.location

import com.squareup.moshi.Json

/**
 * Data class for the address of an address fuzzy search result
 */
data class FuzzySearchAddress(
    @Json(name = "streetNumber") val streetNumber: String?,
    @Json(name = "streetName") val streetName: String?,
    @Json(name = "municipalitySubdivision") val municipalitySubdivision: String?,
    @Json(name = "municipality") val municipality: String?,
    @Json(name = "countrySecondarySubdivision") val countrySecondarySubdivision: String?,
    @Json(name = "countryTertiarySubdivision") val countryTertiarySubdivision: String?,
    @Json(name = "countrySubdivision") val countrySubdivision: String?,
    @Json(name = "postalCode") val postalCode: String?,
    @Json(name = "postalName") val postalName: String?,
    @Json(name = "extendedPostalCode") val extendedPostalCode: String?,
    @Json(name = "countryCode") val countryCode: String?,
    @Json(name = "country") val country: String?,
    @Json(name = "countryCodeISO3") val countryCodeISO3: String?,
    @Json(name = "freeformAddress") val freeformAddress: String?,
    @Json(name = "countrySubdivisionName") val countrySubdivisionName: String?,
    @Json(name = "countrySubdivisionCode") val countrySubdivisionCode: String?,
    @Json(name = "localName") val localName: String?
)
