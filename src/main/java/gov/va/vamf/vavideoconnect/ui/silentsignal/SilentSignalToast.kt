/*
 * Shows a message in a small dialog pinned to the top of the screen that closes itself after a
 * timeout or on any configuration change. onCreateDialog inflates the binding and wraps its root
 * in an AlertDialog. onCreateView then only puts the message into that same binding, so it relies
 * on onCreateDialog having run first. onResume restyles the dialog's window on every resume, and
 * show() arms the timed dismiss that onDestroy cancels.
 */
package gov.va.vamf.vavideoconnect.ui.silentsignal

import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.SilentSignalToastBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared

class SilentSignalToast(
    val message: String = "",
    val y: Int? = null,
    private val timeout: Long = 15 * 1000
) : DialogFragment() {
    /**
     * Bound to the main looper, so the timeout callback always runs on the main thread.
     */
    private val autoDismissHandler = Handler(Looper.getMainLooper())

    companion object {
        // Baseline density at which one dp equals one pixel; toPixels divides the screen dpi by
        // it.
        const val DP_SCALAR = 160f
    }

    private var binding by autoCleared<SilentSignalToastBinding>()
    private lateinit var dialog: AlertDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding.message.text = message

        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The binding is built here because the dialog needs its root as its view; onCreateView
        // reuses it instead of inflating again.
        binding = SilentSignalToastBinding.inflate(LayoutInflater.from(requireContext()))
        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()
        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The toast is closed rather than laid out again after rotation or other configuration
        // changes.
        dismiss()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // Auto-dismiss is armed only when shown through show(), on the main thread. It also runs
        // when the app is in the background by then, and is dropped in onDestroy.
        autoDismissHandler.postDelayed({
            // The state-loss variant keeps this delayed call from throwing if the host's state has
            // already been saved.
            dismissAllowingStateLoss()
        }, timeout)
    }

    override fun onDestroy() {
        super.onDestroy()
        autoDismissHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        dialog.window?.apply {
            // Uses the system display metrics, not the activity's resources, to size the window.
            val metrics = Resources.getSystem().displayMetrics
            val params = attributes.apply {
                gravity = Gravity.TOP
                // The offset is applied only when y was given; otherwise the window keeps its
                // default position under the top edge.
                this@SilentSignalToast.y?.let {
                    this.y = it
                }
                // 200 dp in pixels, e.g. at 480 dpi this is 200 * 480 / 160 = 600 px.
                width = 200.toPixels(metrics.densityDpi)
            }
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setBackgroundDrawableResource(R.drawable.bg_border_corner_gray)
            attributes = params
        }
    }

    private fun Int.toPixels(screenDensityDpi: Int): Int {
        // The result is truncated toward zero, e.g. 3 at 213 dpi gives 3.99, which becomes 3.
        return (this * (screenDensityDpi.toFloat() / DP_SCALAR)).toInt()
    }
}
