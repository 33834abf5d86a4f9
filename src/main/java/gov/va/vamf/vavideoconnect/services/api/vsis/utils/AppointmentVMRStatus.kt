/*
 * Models the states an appointment's virtual meeting room lookup can report, with ERROR for
 * anything unrecognized.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.utils

import androidx.annotation.Keep

@Keep
enum class AppointmentVMRStatus {
    VALID, CANCELLED, MOVED, APPT_NOT_FOUND, INVALID_CONFERENCE, EXPIRED, ERROR;

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, "valid" or any unknown text yields ERROR;
         * the string "ERROR" also reaches it only through else.
         */
        fun fromString(desc: String?): AppointmentVMRStatus {
            return when (desc) {
                "CANCELLED" -> CANCELLED
                "EXPIRED" -> EXPIRED
                "INVALID_CONFERENCE" -> INVALID_CONFERENCE
                "MOVED" -> MOVED
                "VALID" -> VALID
                "APPT_NOT_FOUND" -> APPT_NOT_FOUND
                else -> ERROR
            }
        }
    }
}
