package gov.va.vamf.vavideoconnect.data.model

import com.squareup.moshi.Json

data class Address(
    @Json(name = "houseNumber")
    val houseNumber: String? = null,

    @Json(name = "streetName")
    val streetName: String? = null,

    @Json(name = "additionalDetails")
    val additionalDetails: String? = null,

    @Json(name = "city")
    val city: String? = null,

    @Json(name = "state")
    val state: String? = null,

    @Json(name = "zipCode")
    val zipCode: String? = null,

    @Json(name = "country")
    val country: String = "USA",

    @Json(name = "forceCsz")
    val forceCsz: Int = 0,
) {

    /**
     * forceCsz is not compared, so addresses differing only in it are equal. Blank counts as null,
     * so " " equals null, but "a" does not equal " a".
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Address -> {
                // Treat empty and null strings in address fields as equal
                // Otherwise equality checks will inaccurately be false due to (nonexistent) difference
                equals(houseNumber, other.houseNumber) && equals(streetName, other.streetName) && equals(
                    additionalDetails,
                    other.additionalDetails
                ) && equals(city, other.city) && equals(state, other.state) && equals(zipCode, other.zipCode) && equals(
                    country,
                    other.country
                )
            }
            else -> false
        }
    }

    // Treats null and blank strings as equal, otherwise compares the strings
    private fun equals(s: String?, s2: String?) = if (s.isNullOrBlank() && s2.isNullOrBlank()) true else s == s2

    // Consistent with equals: forceCsz is ignored and blank strings hash as null
    override fun hashCode(): Int =
        listOf(houseNumber, streetName, additionalDetails, city, state, zipCode, country)
            .map { if (it.isNullOrBlank()) null else it }
            .hashCode()
}
