/*
 * Pairs the query text with its search options as one request body.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.location

data class FuzzySearchRequest (
    val query: String,
    val searchParameters: FuzzySearchParams
    )
