/*
 * Shows the latest scale weight in a text view, acting as the Scale delegate. It remembers the
 * weight so forceUpdate can redraw it into a replacement view.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.view.View
import android.widget.TextView

import gov.va.vamf.vavideoconnect.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScaleController(var view: View): Scale.ValueUpdated {

    private var weight: Double? = null

    private val scope = CoroutineScope(Dispatchers.Main)

    override fun weightUpdated(value: Double) {
        val textView: TextView? = view.findViewById(R.id.scale_value)
        val shouldUpdate = weight != value
        weight = value
        // One decimal place, so 110.231 shows as 110.2; layout is requested only when the value
        // changed.
        textView?.text = String.format("%.1f", value)
        if (!shouldUpdate) return
        scope.launch {
            textView?.requestLayout()
            view.requestLayout()
        }
    }

    /**
     * Replaying the stored weight rewrites the text but requests no layout, since the value equals
     * itself.
     */
    fun forceUpdate(view: View) {
        this.view = view
        if (weight != null) {
            weightUpdated(weight!!)
        }
    }

    fun updateTitle() {
        val title: TextView? = view.findViewById(R.id.peripheral_title)
        title?.text = PeripheralType.SCALE.displayName
    }

}
