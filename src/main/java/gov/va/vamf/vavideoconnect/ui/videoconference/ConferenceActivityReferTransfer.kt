/*
 * Carries the current patient, with their mic and video mute state, out of this conference and
 * into another room as a transfer.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import gov.va.vamf.vavideoconnect.utils.ConnectService

internal suspend fun ConferenceActivity.transferReferredPatient(
    roomUri: String?,
    roomPIN: String?,
    aor: String
) {
    val patient = vm.retrievePatientInfo()
    patient.isTransfer = true
    patient.micMuted = vm.micMuted
    patient.videoMuted = vm.videoMuted
    vm.isTransferring = true
    disconnectFromConference()
    unbindCallService()
    finish()
    // roomUri and roomPIN must be non-null by this point, or the !! operators throw.
    ConnectService.connect(
        this, roomUri!!, roomPIN!!, aor,
        participant = patient,
        live = false
    )
}
