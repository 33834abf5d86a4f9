/*
 * Waits 500 ms, asks the view model for the current participant's silent signals, hides the
 * disconnect progress view, then opens the disconnect dialog: through verifySilentSignals when
 * messages exist, directly when the result is null.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.view.View
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import kotlinx.coroutines.delay

suspend fun ConferenceActivity.disconnectAfterSilentSignals() {
    delay(500)
    val messages = vm.retrieveSilentSignals(CallService.participantUuid)
    binding.disconnectInProgress.visibility = View.GONE
    if (messages != null) {
        verifySilentSignals(messages) { openDisconnectDialog(binding.callToolbar.hangupBtn) }
    } else {
        openDisconnectDialog(binding.callToolbar.hangupBtn)
    }
}
