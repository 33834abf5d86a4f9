/*
 * Shows a dialog about saving or retaining an E911 address that cannot be cancelled. Its title,
 * message, button labels and click actions are chosen from an AddressHandleStatus value in the
 * fragment arguments. onCreateDialog inflates the shared binding and builds the AlertDialog;
 * afterwards onCreateView calls openDialog, which fills that binding and wires both buttons. Every
 * button first dismisses the dialog and then reports the choice to the optional onActionListener.
 * A status that matches no branch keeps the layout's default texts and gets no click handlers from
 * this code.
 */
package gov.va.vamf.vavideoconnect.ui.e911

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import dagger.hilt.android.AndroidEntryPoint

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.E911SaveAddressDialogBinding
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.AddressHandleStatus
import gov.va.vamf.vavideoconnect.utils.autoCleared

@AndroidEntryPoint
class E911SaveAddressDialogFragment : Hilt_E911SaveAddressDialogFragment() {
    /**
     * Assigned in onCreateDialog and read in onCreateView and openDialog, so those reads rely on
     * onCreateDialog having run first.
     */
    private var binding by autoCleared<E911SaveAddressDialogBinding>()
    /**
     * Every call goes through a safe call, so with no listener a button click only closes the
     * dialog. Being a plain field, the listener is not carried in the arguments and must be set on
     * each new instance.
     */
    var onActionListener: OnActionListener? = null

    /**
     * Assigned in onCreateDialog; the button handlers in openDialog dismiss through this
     * reference.
     */
    private lateinit var dialog: AlertDialog

    /**
     * Every method has an empty default body, so a host overrides only the callbacks it needs.
     */
    interface OnActionListener {
        fun dismissE911() {}
        fun saveAddressTryAgain(tryAgain: Boolean) {}
        fun accessibilityOnE911DismissBtn() {}
        fun accessibilityOnE911ParticipantDropDown(isEndCall: Boolean) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Safe here because the dialog, and with it the binding, is created before the fragment
        // asks for its view.
        openDialog()
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG,"onCreate")
        // Inflated from the context instead of the onCreateView inflater because this runs first;
        // the same root becomes the dialog content and the return value of onCreateView.
        binding = E911SaveAddressDialogBinding.inflate(LayoutInflater.from(requireContext()))
        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
        // Together with isCancelable = false below, outside taps and the back key cannot close the
        // dialog, so only the two buttons end it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.let {
            // A transparent window background lets the layout's own background show instead of the
            // default dialog frame.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.isCancelable = false
        }
        return dialog
    }

    // Fills in the texts and button actions for the status passed in the arguments.
    private fun openDialog() {
        // Missing arguments or a missing key give null, which equals no status, so no branch runs.
        val addressHandleStatus: Any? = arguments?.get("AddressHandleStatus")
        if (addressHandleStatus == AddressHandleStatus.NOT_SAVED_ON_CLOSE_E911) {
            binding.e911AddressDialogTitle.text = getString(R.string.e911_address_not_saved)
            binding.e911AddressDialogMessage.text = (getString(R.string.e911_address_not_saved_msg))
            // Right button closes via accessibilityOnE911DismissBtn and left via dismissE911;
            // SAVE_ON_CLOSE_E911 swaps these two roles.
            binding.e911AddressDialogRightBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.accessibilityOnE911DismissBtn()
            }
            binding.e911AddressDialogLeftBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.dismissE911()
            }
        } else if (addressHandleStatus == AddressHandleStatus.NOT_SAVED_ON_NEW_GUEST) {
            binding.e911AddressDialogTitle.text = getString(R.string.e911_address_not_saved)
            binding.e911AddressDialogMessage.text = (getString(R.string.e911_address_not_saved_msg))
            // The boolean passed is true for the left button and false for the right one.
            binding.e911AddressDialogLeftBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.accessibilityOnE911ParticipantDropDown(true)
            }
            binding.e911AddressDialogRightBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.accessibilityOnE911ParticipantDropDown(false)
            }
        } else if (addressHandleStatus == AddressHandleStatus.NOT_RETAINED_ON_CLOSE_E911) {
            binding.e911AddressDialogTitle.text = getString(R.string.e911_address_not_retained)
            // The participant name is read under a key taken from a string resource and formatted
            // into HTML. If it is absent, the formatted text shows the word null.
            binding.e911AddressDialogMessage.text = Html.fromHtml(
                getString(R.string.e911_address_not_retained_msg,
                    arguments?.getString(getString(R.string.e911_participant_name_key))
                ), Html.FROM_HTML_MODE_LEGACY)
            binding.e911AddressDialogRightBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.accessibilityOnE911DismissBtn()
            }
            binding.e911AddressDialogLeftBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.dismissE911()
            }
        } else if (addressHandleStatus == AddressHandleStatus.NOT_RETAINED_ON_NEW_GUEST) {
            binding.e911AddressDialogTitle.text = getString(R.string.e911_address_not_retained)
            binding.e911AddressDialogMessage.text = Html.fromHtml(
                getString(R.string.e911_address_not_retained_msg,
                    arguments?.getString(getString(R.string.e911_participant_name_key))
                ), Html.FROM_HTML_MODE_LEGACY)
            binding.e911AddressDialogLeftBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.accessibilityOnE911ParticipantDropDown(true)
            }
            binding.e911AddressDialogRightBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.accessibilityOnE911ParticipantDropDown(false)
            }
        } else if (addressHandleStatus == AddressHandleStatus.SAVE_ON_CLOSE_E911) {
            binding.e911AddressDialogTitle.text = getString(R.string.e911_save_participant_address)
            binding.e911AddressDialogMessage.text  = getString(R.string.e911_save_participant_address_msg)
            // Only the SAVE and SAVE_ERROR branches replace the button labels; the NOT_SAVED and
            // NOT_RETAINED branches keep the layout's default labels.
            binding.e911AddressDialogLeftBtn.text = getString(R.string.e911_save_address_left_btn_txt)
            binding.e911AddressDialogRightBtn.text = getString(R.string.e911_save_address_right_btn_txt)
            // Here the left button calls accessibilityOnE911DismissBtn and the right calls
            // dismissE911, the reverse of the NOT_SAVED and NOT_RETAINED close cases.
            binding.e911AddressDialogLeftBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.accessibilityOnE911DismissBtn()
            }
            binding.e911AddressDialogRightBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.dismissE911()
            }
        } else if (addressHandleStatus == AddressHandleStatus.SAVE_ON_NEW_GUEST) {
            binding.e911AddressDialogTitle.text = getString(R.string.e911_save_participant_address)
            binding.e911AddressDialogMessage.text  = getString(R.string.e911_save_participant_address_msg)
            binding.e911AddressDialogLeftBtn.text = getString(R.string.e911_save_address_left_btn_txt)
            binding.e911AddressDialogRightBtn.text = getString(R.string.e911_save_address_right_btn_txt)
            binding.e911AddressDialogLeftBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.accessibilityOnE911ParticipantDropDown(true)
            }
            binding.e911AddressDialogRightBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.accessibilityOnE911ParticipantDropDown(false)
            }
        } else if (addressHandleStatus == AddressHandleStatus.SAVE_ERROR) {
            binding.e911AddressDialogTitle.text = getString(R.string.e911_save_address_failed)
            binding.e911AddressDialogMessage.text  = getString(R.string.e911_save_address_failed_msg)
            binding.e911AddressDialogLeftBtn.text = getString(R.string.e911_save_address_failed_left_btn_txt)
            binding.e911AddressDialogRightBtn.text = getString(R.string.e911_save_address_failed_right_btn_txt)
            // Left reports saveAddressTryAgain(true) and right reports false, so the host decides
            // whether to retry the save.
            binding.e911AddressDialogLeftBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.saveAddressTryAgain(true)
            }
            binding.e911AddressDialogRightBtn.setOnClickListener {
                dialog.dismiss()
                onActionListener?.saveAddressTryAgain(false)
            }
        }
    }

    companion object {
        /**
         * Used as the log tag in onCreateDialog.
         */
        const val TAG = "E911SaveAddressDialogFragment"
    }
}
