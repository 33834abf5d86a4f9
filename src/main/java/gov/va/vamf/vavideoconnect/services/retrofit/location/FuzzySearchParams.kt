/*
 * Fuzzy search options defaulting to typeahead on, ten results, offset zero and a fixed country
 * list, with the rest null.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.location

data class FuzzySearchParams (
    val typeahead: Boolean? = true,
    val limit: Int? = 10,
    val ofs: Int? = 0,
    val countrySet: String? = "US,AS,GU,MP,VI,PR",
    val lat: Float? = null,
    val lon: Float? = null,
    val radius: Int? = null,
    val language: String? = null
    )
