/*
 * Shows thermometer readings in a view's text field and keeps the last accepted value, so
 * forceUpdate can redraw it on a newly supplied view.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.view.View
import android.widget.TextView

import gov.va.vamf.vavideoconnect.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ThermometerController(view: View): Thermometer.ValueUpdated {
    private val scope = CoroutineScope(Dispatchers.Main)
    private var view: View? = view
    private var temperature: Double? = null

    override fun temperatureUpdated(value: Double) {
        val temperatureTextView = view?.findViewById<TextView>(R.id.thermometer_temp)
        val isEqualTemperature = (temperature == value)
        // Readings outside 89.5 to 109.5 are ignored, and the value already shown and the stored
        // temperature stay unchanged.
        if(value in 89.5..109.5) {
            temperature = value
            temperatureTextView?.text = value.toString()
            // A layout pass is posted on the main dispatcher only when the value changed, so
            // repeated identical readings just set the same text again.
            if(!isEqualTemperature)
                scope.launch {
                    temperatureTextView?.requestLayout()
                    view?.requestLayout()
                }
        }
    }

    fun forceUpdate(view: View) {
        this.view = view
        temperature?.let {
            temperatureUpdated(it)
        }
    }

    fun updateTitle() {
        val titleView = view?.findViewById<TextView>(R.id.peripheral_title)
        titleView?.let {
            it.text = PeripheralType.THERMOMETER.displayName
        }
    }
}
