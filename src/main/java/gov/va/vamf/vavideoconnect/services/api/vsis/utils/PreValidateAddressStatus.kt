/*
 * Lists the result codes of an address pre-validation call, from VALIDATED through two
 * unavailable-service cases to a generic ERROR.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.utils

import androidx.annotation.Keep

@Keep
/**
 * Represents status available from preValidateAddress API call.
 */
enum class PreValidateAddressStatus {
    VALIDATED,
    INVALID,
    THE_911_SERVICE_UNAVAILABLE,
    VALIDATION_SERVICE_UNAVAILABLE,
    MISSING_REQUIRED_FIELDS,
    ERROR;

    companion object {
        const val TAG = "PreValidateAddressStatus"
    }
}
