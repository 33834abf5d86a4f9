/*
 * Shows oximeter readings in a view's text fields, acting as the PulseOximeter delegate. It keeps
 * the last pair so forceUpdate can redraw them into a new view. It uses a main-thread coroutine
 * scope to request layouts.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.view.View
import android.widget.TextView

import gov.va.vamf.vavideoconnect.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PulseOximeterController(var view: View): PulseOximeter.ValueUpdated{

    private var oxygen: Int? = null
    private var pulse: Int? = null

    private val errorValue = 127

    private val scope = CoroutineScope(Dispatchers.Main)

    override fun valuesUpdated(oxygen: Int, pulse: Int) {
        val oxygenText: TextView? = view.findViewById(R.id.oximeter_oxygen)
        val pulseText: TextView? = view.findViewById(R.id.oximeter_pulse)
        // Layout is requested only when the pair differs from the stored one, so a replay from
        // forceUpdate just rewrites the text.
        val shouldUpdate = !(this.oxygen == oxygen && this.pulse == pulse)
        this.oxygen = oxygen
        this.pulse = pulse
        // When oxygen equals errorValue the pair is still stored, but neither text changes.
        if (oxygen != errorValue) {
            oxygenText?.text = oxygen.toString()
            pulseText?.text = "($pulse)"
            if (shouldUpdate) {
                scope.launch {
                    oxygenText?.requestLayout()
                    pulseText?.requestLayout()
                    view.requestLayout()
                }
            }
        }
    }

    fun forceUpdate(view: View) {
        this.view = view
        if (oxygen != null && pulse != null) {
            valuesUpdated(oxygen!!, pulse!!)
        }
    }

    fun updateTitle() {
        val title: TextView? = view.findViewById(R.id.peripheral_title)
        title?.text = PeripheralType.PULSE_OXIMETER.displayName
    }

}
