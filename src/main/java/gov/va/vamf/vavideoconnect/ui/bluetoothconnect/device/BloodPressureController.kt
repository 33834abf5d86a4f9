/*
 * Shows blood pressure readings from a BloodPressure delegate in three TextViews found under a
 * held view. It remembers the last values, so forceUpdate can repaint them on a new view. It
 * requests layout on the main dispatcher only when a reading differs from the last one.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.view.View
import android.widget.TextView
import gov.va.vamf.vavideoconnect.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BloodPressureController(view: View) : BloodPressure.ValueUpdated {

    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * A systolic value equal to this switches the display to the retry and blank resource strings.
     */
    private val errorValue = 255

    /**
     * Replaced by forceUpdate. Every lookup below goes through safe calls on it.
     */
    private var view: View? = view

    private var systolic: Int? = null
    private var diastolic: Int? = null
    private var mean: Int? = null
    private var pulse: Int? = null

    override fun valuesUpdated(systolic: Int, diastolic: Int, mean: Int, pulse: Int) {

        val systolicView = view?.findViewById<TextView>(R.id.blood_pressure_value)
        val meanView = view?.findViewById<TextView>(R.id.blood_pressure_mean)
        val pulseRateView = view?.findViewById<TextView>(R.id.blood_pressure_pulse)

        // This is true on the first call, because the stored values start as null. For example,
        // 120/80 following 120/80, with equal mean and pulse, gives false.
        val changed =
            this.systolic != systolic ||
                    this.diastolic != diastolic ||
                    this.mean != mean ||
                    this.pulse != pulse

        this.systolic = systolic
        this.diastolic = diastolic
        this.mean = mean
        this.pulse = pulse

        // Values are stored before this branch, so forceUpdate replays a 255 reading as the retry
        // text too.
        if (systolic != errorValue) {
            systolicView?.text = "${systolic}/${diastolic}"
            meanView?.text = "Mean ($mean)"
            pulseRateView?.text = "PR ($pulse)"

        } else {
            systolicView?.text =
                view?.resources?.getString(R.string.bluetooth_blood_pressure_retry)
            meanView?.text =
                view?.resources?.getString(R.string.bluetooth_blood_pressure_blank_mean)
            pulseRateView?.text =
                view?.resources?.getString(R.string.bluetooth_blood_pressure_blank_pulse)
        }
        if (changed) {
            // Layout requests are launched on the main dispatcher, while the text above is set on
            // whichever thread calls this method.
            scope.launch {
                systolicView?.requestLayout()
                meanView?.requestLayout()
                pulseRateView?.requestLayout()
                view?.requestLayout()
            }
        }
    }

    fun forceUpdate(view: View) {
        this.view = view
        val systolic = systolic
        val diastolic = diastolic
        val mean = mean
        val pulse = pulse
        // Nothing is drawn until one full reading has arrived.
        if (systolic != null && diastolic != null && mean != null && pulse != null) {
            valuesUpdated(systolic, diastolic, mean, pulse)
        }
    }

    fun updateTitle() {
        val titleView = view?.findViewById<TextView>(R.id.peripheral_title)
        titleView?.text = PeripheralType.BLOOD_PRESSURE.displayName
    }
}
