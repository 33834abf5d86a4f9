package gov.va.vamf.vavideoconnect.ui.silentsignal

/** The status of a guest's silent signal (sent, deactivated, failed), shown as an AutoDismissAlert. */
class SilentSignalStatusAlert(alertTitle: String = "", alertBody: String = "") : AutoDismissAlert(alertTitle, alertBody)
