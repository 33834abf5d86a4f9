/*
 * Lists the outcomes of saving or retaining an address on two triggers, plus a save error; TAG
 * holds the enum's name as a constant string.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.utils

import androidx.annotation.Keep

@Keep
enum class AddressHandleStatus {
    NOT_SAVED_ON_CLOSE_E911,
    NOT_SAVED_ON_NEW_GUEST,
    NOT_RETAINED_ON_CLOSE_E911,
    NOT_RETAINED_ON_NEW_GUEST,
    SAVE_ON_CLOSE_E911,
    SAVE_ON_NEW_GUEST,
    SAVE_ERROR;

    companion object {
        const val TAG = "AddressHandleStatus"
    }
}
