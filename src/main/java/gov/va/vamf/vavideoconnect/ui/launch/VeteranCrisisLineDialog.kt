/*
 * Shows a modal built from the crisis-line layout, with four clickable link text views and a
 * dismiss button. onCreateDialog fills the binding and the lateinit dialog, which onCreateView and
 * onStart then use, so it has to run before them.
 */
package gov.va.vamf.vavideoconnect.ui.launch

import android.app.Dialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gov.va.vamf.vavideoconnect.databinding.CrisisLineModalBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class VeteranCrisisLineDialog : DialogFragment(), CoroutineScope by MainScope() {
  /**
   * Cleared automatically by the autoCleared delegate, so the binding is usable only while the
   * fragment holds a live view.
   */
  private var binding by autoCleared<CrisisLineModalBinding>()
  private lateinit var dialog: AlertDialog

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    binding = CrisisLineModalBinding.inflate(LayoutInflater.from(requireContext()))

    dialog = AlertDialog.Builder(requireContext())
        .setView(binding.root)
        .create()

    // isCancelable is set to false only when the window is non-null. The back button then does not
    // close the dialog, which leaves the dismiss button as the way out.
    dialog.window?.let { isCancelable = false }

    setLinks()

    return dialog
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Reads the lateinit dialog. An uninitialized lateinit property throws, so this relies on
    // onCreateDialog having already run.
    dialog.setCanceledOnTouchOutside(false)
    return binding.root
  }

  override fun onStart() {
    super.onStart()

    // The listener is attached again on every start. Each call replaces the previous listener
    // instead of adding another.
    binding.dismissButton.setOnClickListener {
      dismiss()
    }
  }

  private fun setLinks() {
    // LinkMovementMethod makes the link spans in these text views respond to taps. Without it the
    // links are drawn but do nothing.
    binding.vclPhoneLink.movementMethod = LinkMovementMethod.getInstance()
    binding.vclTextLink.movementMethod = LinkMovementMethod.getInstance()
    binding.vclChatLink.movementMethod = LinkMovementMethod.getInstance()
    binding.vclTtyLink.movementMethod = LinkMovementMethod.getInstance()
  }

  companion object {
    const val TAG = "VeteranCrisisLineDialog"
  }
}
