package gov.va.vamf.vavideoconnect.ui.e911

import gov.va.vamf.vavideoconnect.R
import kotlinx.coroutines.delay

/**
 * Sets the callback number hint after a short delay: shown while the field has focus, cleared otherwise.
 */
suspend fun E911FormDialogFragment.updateCallbackHint(hasFocus : Boolean) {
    // Waits 200 ms before changing the hint; if the coroutine is cancelled during the wait, the
    // hint stays as it was.
    delay(200)
    binding.e911CallbackNumInput.hint = if (hasFocus) getString(R.string.e911_callback_num_hint) else null
}
