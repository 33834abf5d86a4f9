/*
 * Shows a small titled alert in a window pinned near the bottom-start corner of the screen and
 * closes it on its own after timeout milliseconds. onCreateDialog inflates the binding before
 * onCreateView reads it, so the view returned there is the same root the AlertDialog already
 * holds. show() or showNow() posts a delayed dismiss on a main-thread Handler, the close button
 * dismisses at once, and onDestroy drops any dismiss still pending. onResume turns geometry, in
 * dp, into window position and size.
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
import gov.va.vamf.vavideoconnect.databinding.AutoDismissAlertBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/** Auto-dismiss the dialog after a time out. */
open class AutoDismissAlert(
    val title: String = "",
    val message: String = "",
    private val timeout: Long = 2_000L,
) : DialogFragment(), CoroutineScope by MainScope() {
    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread; one handler per
     * instance, so clearing it touches only this alert's callbacks.
     */
    private val autoDismissHandler = Handler(Looper.getMainLooper())
    private var binding by autoCleared<AutoDismissAlertBinding>()
    private lateinit var dialog: AlertDialog
    /**
     * Left, top, right, bottom in dp, read in onResume, so a value set before showing takes
     * effect. Top above bottom makes height() negative: 60 - 200 = -140, which onResume passes
     * through Math.abs.
     */
    var geometry = Rect(10,200,260,60)


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Relies on binding already being set, since DialogFragment calls onCreateDialog before
        // onCreateView.
        binding.title.text = title
        binding.message.text = message
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = AutoDismissAlertBinding.inflate(LayoutInflater.from(requireContext()))
        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // Dismisses timeout ms after show(), also when the app is in the background by then. An
        // alert closed or destroyed before that drops its pending dismiss in onDestroy.
        autoDismissHandler.postDelayed({
            dismissAllowingStateLoss()
        }, timeout)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        super.showNow(manager, tag)
        // Same delayed dismiss as show(), so either entry point closes the alert after timeout ms.
        autoDismissHandler.postDelayed({
            dismissAllowingStateLoss()
        }, timeout)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every callback and message this handler holds.
        autoDismissHandler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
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
            layoutParams.gravity = Gravity.BOTTOM or Gravity.START
            // With BOTTOM or START gravity, x is the offset from the start edge and y from the
            // bottom edge. At densityDpi 480 and font scale 1.0 this gives x 30, y 180, width 750
            // and height 420 pixels.
            layoutParams.x = (geometry.left.toPixels(displayMetrics.densityDpi))
            layoutParams.y = (geometry.bottom.toPixels(displayMetrics.densityDpi))
            layoutParams.width = (dialogWidth.toPixels(displayMetrics.densityDpi))
            layoutParams.height = (Math.abs(dialogHeight).toPixels(displayMetrics.densityDpi))
            it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setBackgroundDrawableResource(R.drawable.bg_border_corner_white_gray_border)
            // Writing the attributes back makes the window apply the new position and size.
            it.attributes = layoutParams
        }
    }

    companion object {
        /**
         * Dots per inch at which one dp equals one pixel.
         */
        const val DP_SCALAR = 160.0f
    }

    private fun Int.toPixels(dpiDensity: Int): Int {
        // Multiplies by densityDpi / 160 and truncates toward zero.
        return (this * (dpiDensity / DP_SCALAR)).toInt()
    }
}
