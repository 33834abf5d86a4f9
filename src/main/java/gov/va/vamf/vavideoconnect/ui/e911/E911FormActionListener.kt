/*
 * Handles the choices made in the E911 save-address prompt. Each choice becomes an address save
 * through the form fragment's view model, a final afterAction callback, or both. The branch that
 * runs depends on the addressHandleStatus fixed at construction. Every save first requires
 * fragment.isStateAndCountryValid(), and success is reported only from the save's completion
 * lambda. afterAction(true) lets the flow go on; afterAction(false) does not.
 */
package gov.va.vamf.vavideoconnect.ui.e911

import android.util.Log
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.AddressHandleStatus
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.utils.focus

/**
 * If validation fails, or the session participant has no participant entry, the save paths never
 * call afterAction, so the caller gets no result for that choice.
 */
class E911FormActionListener(
    val afterAction: (succeeded: Boolean) -> Unit,
    val e911Dialog: E911FormDialogFragment,
    val addressHandleStatus: AddressHandleStatus,
    private val fragment: E911FormDialogFragment
) : E911SaveAddressDialogFragment.OnActionListener {

    override fun dismissE911() {
        afterAction(true)
        e911Dialog.dismiss()
    }
    /**
     * This acts only for SAVE_ON_CLOSE_E911; for every other status it does nothing.
     */
    override fun accessibilityOnE911DismissBtn() {
        if ( addressHandleStatus ==  AddressHandleStatus.SAVE_ON_CLOSE_E911) {
            if (fragment.isStateAndCountryValid()) {
                val info =
                    ConferenceSessionInfo(
                        PexipApi.Conference.sessionToken,
                        PexipApi.Conference.conferenceName,
                        "https://" + PexipApi.Conference.referer
                    )
                // The !! throws if the view model has no participantInSession, while a present
                // session with a null participant skips the save quietly.
                val participant = fragment.viewModel.participantInSession!!
                if (participant.participant != null) {
                    fragment.viewModel.saveParticipantAddress(
                        info,
                        address = fragment.getAddress()
                    ) {
                        // Success is signalled only once the save's completion lambda runs, not
                        // when the request is sent.
                        afterAction(true)
                    }
                }
            }
        }
    }

    /**
     * isSaveOkClicked is the user's answer to the prompt; whatever the status, focus goes back to
     * the participant input afterwards.
     */
    override fun accessibilityOnE911ParticipantDropDown(isSaveOkClicked:Boolean) {
            when (addressHandleStatus) {
                AddressHandleStatus.SAVE_ON_NEW_GUEST -> {
                    if (isSaveOkClicked) {
                        if (fragment.isStateAndCountryValid()) {
                            Log.d("E911FormDialogFragment", "ok save address")
                            val info =
                                ConferenceSessionInfo(
                                    PexipApi.Conference.sessionToken,
                                    PexipApi.Conference.conferenceName,
                                    "https://" + PexipApi.Conference.referer
                                )
                            val participant = fragment.viewModel.participantInSession!!
                            if (participant.participant != null) {
                                fragment.viewModel.saveParticipantAddress(
                                    info,
                                    address = fragment.getAddress()
                                ) {
                                    afterAction(true)
                                }
                            }
                        }
                    } else {
                        Log.d("E911FormDialogFragment", "not save address")
                        afterAction(true)
                    }
                }

                // Declining here clears the chosen participant without calling afterAction, so the
                // user has to pick again.
                AddressHandleStatus.NOT_SAVED_ON_NEW_GUEST -> {
                    if (isSaveOkClicked) {
                        afterAction(true)
                    } else {
                        fragment.binding.e911ParticipantInput.setText("", false)
                    }
                }
                // The answer passes straight through: a decline gives false and ok gives true.
                AddressHandleStatus.NOT_RETAINED_ON_NEW_GUEST -> {
                    if (!isSaveOkClicked) {
                        afterAction(false)
                    } else {
                        afterAction(true)
                    }
                }
                else -> {
                    Log.d("E911FormDialogFragment", "else")
                }
            }
            fragment.binding.e911ParticipantInput.focus()
        }

    /**
     * This retry saves with no ConferenceSessionInfo and no participant check, and a decline still
     * reports true.
     */
    override fun saveAddressTryAgain(ok: Boolean) {
        if (ok) {
            if (fragment.isStateAndCountryValid()) {
                fragment.viewModel.saveParticipantAddress(
                    address = fragment.getAddress()
                ) {
                    afterAction(true)
                }
            }
        } else {
            afterAction(true)
        }
    }
}
