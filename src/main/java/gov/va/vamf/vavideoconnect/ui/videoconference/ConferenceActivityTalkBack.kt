/*
 * Turns the guest signal on or off to match the view model flag.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

internal fun ConferenceActivity.toggleGuestSignal() {
    if (vm.isGuestSignalSent) enableGuestSignal() else disableGuestSignal()
}
