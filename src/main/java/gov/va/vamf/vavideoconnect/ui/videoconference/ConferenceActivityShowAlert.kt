/*
 * Shows a titled alert over this activity through its support fragment manager.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import gov.va.vamf.vavideoconnect.ui.silentsignal.AutoDismissAlert

internal fun ConferenceActivity.showAlert(title: String, body: String) {
    val alert = AutoDismissAlert(title, body, 2000L)
    alert.show(supportFragmentManager, "ConferenceActivity")
}
