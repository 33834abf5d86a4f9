/*
 * Shows a small information dialog, its content taken wholly from its layout, pinned near the
 * bottom-start corner and closed on its own after timeout milliseconds. onCreateDialog inflates
 * the binding that onCreateView then returns, so both share one root view. show() posts the
 * delayed dismiss on a main-thread Handler that onDestroy clears, and the close button dismisses
 * at once. onResume converts geometry, in dp, into window position and size, scaling width and
 * height by the font scale.
 */
package gov.va.vamf.vavideoconnect.ui.silentsignal

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.SilentSignalInfoDialogBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/** Auto-dismiss the dialog after a time out. */
class SilentSignalInfoDialog(
    private val timeout: Long = 30_000L,
) : DialogFragment(), CoroutineScope by MainScope() {
    /**
     * Main looper, so the dismiss runs on the UI thread; one per instance, so clearing it affects
     * only this dialog.
     */
    private val autoDismissHandler = Handler(Looper.getMainLooper())
    private var binding by autoCleared<SilentSignalInfoDialogBinding>()
    private lateinit var dialog: AlertDialog
    /**
     * Left, top, right, bottom in dp, read in onResume. height() is 60 - 275 = -215, hence the
     * Math.abs below; width() is 260 - 10 = 250.
     */
    var geometry = Rect(10,275,260,60)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // binding was set in onCreateDialog, which DialogFragment calls before this.
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = SilentSignalInfoDialogBinding.inflate(LayoutInflater.from(requireContext()))
        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // The timeout is scheduled only from show(). With the 30_000L default, the dialog closes
        // 30 s later, also when the app is in the background by then; closed or destroyed before
        // that, it drops the pending dismiss in onDestroy.
        super.show(manager, tag)
        autoDismissHandler.postDelayed({
            dismissAllowingStateLoss()
        }, timeout)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token clears every pending callback of this handler, including the timed dismiss.
        autoDismissHandler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        // Listener is wired in onStart, after onCreateDialog has set binding.
        binding.close.setOnClickListener {
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        dialog.window?.let {
            val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
            val layoutParams: WindowManager.LayoutParams = it.attributes
            //--- supports font scale setting ---
            val dialogHeight = (geometry.height() * resources.configuration.fontScale).toInt()
            val dialogWidth = (geometry.width() * resources.configuration.fontScale).toInt()
            // x and y are offsets from the start and bottom edges. At densityDpi 320 and font
            // scale 1.0 this gives x 20, y 120, width 500 and height 430 pixels.
            layoutParams.gravity = Gravity.BOTTOM or Gravity.START
            layoutParams.x = (geometry.left.toPixels(displayMetrics.densityDpi))
            layoutParams.y = (geometry.bottom.toPixels(displayMetrics.densityDpi))
            layoutParams.width = (dialogWidth.toPixels(displayMetrics.densityDpi))
            layoutParams.height = (Math.abs(dialogHeight).toPixels(displayMetrics.densityDpi))
            it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setBackgroundDrawableResource(R.drawable.bg_border_corner_white_gray_border)
            // Assigning the attributes back applies the new position and size.
            it.attributes = layoutParams
        }
    }

    companion object {
        /**
         * Density at which one dp equals one pixel.
         */
        const val DP_SCALAR = 160.0f
    }

    private fun Int.toPixels(dpiDensity: Int): Int {
        // Multiplies by densityDpi / 160 and truncates toward zero.
        return (this * (dpiDensity / DP_SCALAR)).toInt()
    }
}
