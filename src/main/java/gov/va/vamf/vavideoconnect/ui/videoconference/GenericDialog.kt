/*
 * Shows a notice or confirm dialog whose text and buttons are picked by the caller. The caller
 * sets the public properties on the instance before show. onCreateDialog inflates the binding into
 * a transparent AlertDialog, onCreateView returns that same root, and each onStart fills in the
 * text and wires the buttons. Setting one of the is...Dialog flags overrides the free-form title
 * and content with preset strings, and a null negativeButton collapses the layout to one
 * full-width positive button. Each click dismisses first and then calls the matching Callbacks
 * method.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.GenericDialogBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared

class GenericDialog : DialogFragment() {

	/**
	 * String constants used as fragment tag values; onCreateView compares the tag against
	 * downloadConfirmation and versionAwareness.
	 */
	companion object {
		const val mustEnableCameraMicrophone = "MustEnableCameraMicrophoneDialog"
		const val mustEnableCameraMicrophoneFinal = "MustEnableCameraMicrophoneFinalDialog"
		const val bluetoothDisabled = "BluetoothDisabledDialog"
		const val locationDisabled = "LocationDisabledDialog"
		const val mustEnableBluetooth = "MustEnableBluetooth"
		const val acceptPermission = "AcceptPermissionDialog"
		const val shortLinkExpired = "ShortLinkExpiredDialog"
		const val conferenceError = "ConferenceErrorDialog"
		const val versionAwareness = "VersionAwareness"
		const val downloadConfirmation = "DownloadConfirmation"
		const val disconnected = "DisconnectedDialog"
		const val disconnect = "DisconnectDialog"
		const val resetBluetooth = "ResetBluetoothDialog"
		const val useAgreement = "UseAgreementDialog"
		const val transferParticipantResponse = "TransferParticipantResponseDialog"
		const val transferParticipantFieldsError = "TransferParticipantFieldsErrorDialog"
		const val inviteParticipantResponse = "InviteParticipantResponseDialog"
		const val inviteParticipantFieldError = "InviteParticipantFieldErrorDialog"
		const val bluetoothUnavailable = "BluetoothUnavailableDialog"
		const val disconnectParticipant = "DisconnectParticipantDialog"
		const val disconnectAll = "DisconnectAllDialog"
		const val renameParticipantResponse = "RenameParticipantResponseDialog"
		const val patientEntryError = "PatientEntryErrorDialog"
	}

	/**
	 * Assigned in onCreateDialog, which runs before onCreateView reads it.
	 */
	private var binding: GenericDialogBinding by autoCleared()

	// These properties will be set before calling show.
	var callbacks: Callbacks? = null
	var title: String? = null
	var content: String? = null
	var positiveButton: String? = null
	var negativeButton: String? = null
	/**
	 * setText checks these flags in a fixed order and only the first true one takes effect, so
	 * setting two of them shows just one preset.
	 */
	var isAcceptPermissionDialog = false
	var isMustEnableCameraMicrophoneDialog = false
	var isMustEnableCameraMicrophoneFinalDialog = false
	var isMustEnableBluetoothDialog = false
	var isShortLinkExpiredDialog = false
	var isVersionAwarenessDialog = false
	var isHostDisconnectedDialog = false
	/**
	 * The AlertDialog built in onCreateDialog; both button listeners close the dialog through it.
	 */
	private lateinit var dialog: AlertDialog

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		binding = GenericDialogBinding.inflate(LayoutInflater.from(requireContext()))
		dialog = AlertDialog.Builder(requireContext()).setView(binding.root).create()
		// Inside the window's apply block, isCancelable resolves to the fragment's property, so
		// back presses and outside taps cannot close the dialog; this only runs when the window is
		// non-null.
		dialog.window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); isCancelable = false }
		return dialog
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		if ((savedInstanceState != null) && ((tag == downloadConfirmation) || (tag == versionAwareness))) {
			// Do not restore the Download Confirmation or Version Awareness dialog from a saved state
			dismiss()
		}
		// The root is still returned after dismiss, because onCreateView must supply a view.
		return binding.root
	}

	override fun onStart() {
		super.onStart()
		// setText must run before the button setup: setVersionAwarenessDialog assigns
		// negativeButton, and only then does the next call show and wire the second button instead
		// of hiding it.
		setText()
		setPositiveListener()
		setNegativeListenerOrSingleButton()
	}

	/**
	 * With no flag set, title, button labels and content come straight from the public properties.
	 */
	private fun setText() {
		if (isAcceptPermissionDialog) {
			setAcceptPermissionDialog()
			return
		}
		if (isMustEnableCameraMicrophoneDialog) {
			setMustEnableCamMicDialog(false)
			return
		}
		if (isMustEnableCameraMicrophoneFinalDialog) {
			setMustEnableCamMicDialog(true)
			return
		}
		if (isMustEnableBluetoothDialog) {
			setMustEnableBluetoothDialog()
			return
		}
		if (isShortLinkExpiredDialog) {
			setShortLinkExpiredDialog()
			return
		}
		if (isVersionAwarenessDialog) {
			setVersionAwarenessDialog()
			return
		}
		if (isHostDisconnectedDialog) {
			setHostDisconnectedDialog()
			return
		}

		binding.title.text = title
		binding.btnPositive.text = positiveButton
		binding.btnNegative.text = negativeButton
		// A null content hides the text view entirely rather than leaving an empty block.
		if (content != null) {
			binding.content.text = content
		}
		else {
			binding.content.visibility = View.GONE
		}
	}

	private fun setPositiveListener() {
		binding.btnPositive.setOnClickListener {
			// Dismissing before the callback means the dialog is closed even if the callback shows
			// another dialog or throws.
			dialog.dismiss()
			callbacks?.positiveBehavior()
		}
	}

	private fun setNegativeListenerOrSingleButton() {
		// Decided from negativeButton as it stands at onStart, after setText may have changed it.
		if (negativeButton != null) {
			binding.btnNegative.setOnClickListener {
				dialog.dismiss()
				callbacks?.negativeBehavior()
			}
		}
		else {
			// If negativeButton is not used, hide corresponding button, allowing positiveButton to occupy the user's view.
			binding.btnNegative.visibility = View.GONE
			// Since the positiveButton is now stretched over the entire bottom of the dialog,
			// change the bottom right corner, which would otherwise be square, to be round with the dialog parameters.
			binding.btnPositive.setBackgroundResource(R.drawable.button_dialog_bottom)
		}
	}

	private fun setAcceptPermissionDialog() {
		binding.title.text = getString(R.string.accept_permission_dialog_title)
		// Unlike the host-disconnected and short-link presets, this one recolours the title black
		// and uses an 18 dip body size.
		binding.title.setTextColor(ContextCompat.getColor(activity!!, R.color.black))
		binding.content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
		binding.content.text = getString(R.string.accept_permission_dialog_text)
		binding.btnPositive.text = getString(R.string.accept_permission_dialog_btn_close)
	}

	private fun setHostDisconnectedDialog() {
		binding.title.text = getString(R.string.disconnected_dialog_title)
		binding.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
		binding.content.gravity = Gravity.CENTER
		// Flag 0 is FROM_HTML_MODE_LEGACY, so markup in the host_disconnected string is rendered
		// rather than shown as text.
		binding.content.text = Html.fromHtml(getString(R.string.host_disconnected), 0)
		binding.btnPositive.text = getString(R.string.disconnected_dialog_btn_close)
	}

	/**
	 * The final flag only switches the body text; the title, text size and button label are the
	 * same for both camera and microphone variants.
	 */
	private fun setMustEnableCamMicDialog(final: Boolean) {
		binding.title.text = getString(R.string.must_enable_camera_microphone_dialog_title)
		binding.title.setTextColor(ContextCompat.getColor(activity!!, R.color.black))
		binding.content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
		if (!final) {
			binding.content.text = getString(R.string.must_enable_camera_microphone_dialog_text)
		}
		else {
			binding.content.text = getString(R.string.must_enable_camera_microphone_final_dialog_text)
		}
		binding.btnPositive.text = getString(R.string.must_enable_camera_microphone_dialog_btn_close)
	}

	private fun setMustEnableBluetoothDialog() {
		binding.title.text = getString(R.string.must_enable_bluetooth_dialog_title)
		binding.title.setTextColor(ContextCompat.getColor(activity!!, R.color.black))
		binding.content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
		binding.content.text = getString(R.string.must_enable_bluetooth_dialog_text)
		binding.btnPositive.text = getString(R.string.must_enable_bluetooth_dialog_btn_close)
	}

	/**
	 * The title is not set here, so the title view keeps whatever the layout gives it. setPadding
	 * takes pixels, so the 80 is not scaled by density, unlike the 20 dip text size.
	 */
	private fun setShortLinkExpiredDialog() {
		binding.content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
		binding.content.gravity = Gravity.CENTER
		binding.content.setPadding(0, 80, 0, 80)
		binding.content.text = getString(R.string.short_link_expired_dialog_text)
		binding.btnPositive.text = getString(R.string.short_link_expired_dialog_btn_close)
	}

	/**
	 * Keeps the caller's title but ignores content and negativeButton. It writes its own cancel
	 * label into negativeButton, so this preset always ends up with two buttons.
	 */
	private fun setVersionAwarenessDialog() {
		binding.title.text = title
		// Only the vertical padding changes, to 50 pixels; the left and right padding stay as they
		// are.
		with(binding.title) { setPadding(paddingLeft, 50, paddingRight, 50) }
		binding.title.setBackgroundResource(R.drawable.button_dialog_top_white)
		binding.content.visibility = View.GONE
		negativeButton = getString(R.string.version_awareness_dialog_btn_cancel)
		binding.btnNegative.text = negativeButton
		binding.btnPositive.text = getString(R.string.version_awareness_dialog_btn_exit)
	}

	/** Callbacks for when user clicks a button. */
	interface Callbacks {
		/**
		 * Both methods have empty default bodies, so an implementer overrides only the button it
		 * cares about. When callbacks is null, a click just dismisses.
		 */
		fun positiveBehavior() { }
		fun negativeBehavior() { }
	}
}
