/*
 * Lists result codes for an emergency-contact lookup, ending with a generic ERROR value.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.utils

import androidx.annotation.Keep

@Keep
enum class RequestEmergencyContactStatus {

    CONTACT_FOUND,
    INPUT_INVALID,
    SERVICE_UNAVAILABLE,
    MISSING_REQUIRED_FIELDS,
    ERROR;

    companion object {
        const val TAG = "RequestEmergencyContactStatus"
    }
}
