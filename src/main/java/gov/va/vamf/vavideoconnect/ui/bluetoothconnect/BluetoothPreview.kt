/*
 * Shows a preview panel for one Bluetooth peripheral at a time, picking its layout and binding a
 * controller that receives the device's updates. Controllers live on the activity's view model, so
 * they outlive this fragment's view and are replayed when the view is rebuilt. Flow: onViewCreated
 * restores any earlier state, then updateDevice toggles the layout and attaches the matching
 * controller as the device's delegate. Coroutines run on the main scope and are cancelled with the
 * view.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.FragmentBluetoothPreviewBinding
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.BloodPressure
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.BloodPressureController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Peripheral
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PeripheralType
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PulseOximeter
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PulseOximeterController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Scale
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.ScaleController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Stethoscope
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.StethoscopeController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Thermometer
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.ThermometerController
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class BluetoothPreview : Fragment(), CoroutineScope by MainScope() {
    private var binding: FragmentBluetoothPreviewBinding by autoCleared()
    private lateinit var vm: BluetoothActivityViewModel

    /**
     * Pairs each peripheral type's display name with its layout id, and updateLayout matches
     * devices against these names.
     */
    enum class PeripheralView(val displayName: String, val viewId: Int) {
        PULSE_OXIMETER(PeripheralType.PULSE_OXIMETER.displayName, R.id.pulse_oximeter_layout),
        THERMOMETER(PeripheralType.THERMOMETER.displayName, R.id.thermometer_layout),
        BLOOD_PRESSURE(PeripheralType.BLOOD_PRESSURE.displayName, R.id.blood_pressure_layout),
        SCALE(PeripheralType.SCALE.displayName, R.id.scale_layout),
        STETHOSCOPE(PeripheralType.STETHOSCOPE.displayName, R.id.stethoscope_layout)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentBluetoothPreviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assumes the host is BluetoothActivity; any other host throws on this cast.
        vm = (activity as BluetoothActivity).vm
        // Kept hidden until updateDevice shows a device, so an empty panel is never visible.
        binding.bluetoothPreview.visibility = View.INVISIBLE
        this.restorePreviousState(view)
    }

    override fun onDestroyView() {
        // Cancels pending re-layout jobs so they cannot call requireView after the view is gone,
        // while the scope stays usable for the next view.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    fun updateDevice(device: Peripheral) {
        binding.bluetoothPreview.visibility = View.VISIBLE
        this.updateLayout(device)
        this.updateController(device)
    }

    private fun updateLayout(currentDevice: Peripheral) {
        var focusView: View? = null
        // For example, a device whose displayName equals the scale type's name makes scale_layout
        // visible and sets every other layout to GONE. If no name matches, all layouts are hidden
        // and nothing gets focus.
        PeripheralView.values().forEach {
            if (it.displayName == currentDevice.displayName) {
                focusView = binding.peripheralTitle
                requireView().findViewById<View>(it.viewId).visibility = View.VISIBLE
                // Re-layout once the visibility change has been applied
                launch {
                    requireView().findViewById<View>(it.viewId).requestLayout()
                    binding.peripheralStack.requestLayout()
                }
            } else
                requireView().findViewById<View>(it.viewId).visibility = View.GONE
        }
        focusView?.focus()
    }

    private fun updateController(currentDevice: Peripheral) {
        when (currentDevice) {
            is PulseOximeter -> {
                // Each controller is created only once per view model and bound to the view
                // current at that moment. Later calls reuse it and only refresh its title and
                // delegate.
                if (vm.pulseOxController == null)
                    vm.pulseOxController = PulseOximeterController(requireView())
                vm.pulseOxController?.updateTitle()
                currentDevice.delegate = vm.pulseOxController
            }

            is Thermometer -> {
                if (vm.thermometerController == null)
                    vm.thermometerController = ThermometerController(requireView())
                vm.thermometerController?.updateTitle()
                currentDevice.delegate = vm.thermometerController
            }

            is BloodPressure -> {
                if (vm.bloodPressureController == null)
                    vm.bloodPressureController = BloodPressureController(requireView())
                vm.bloodPressureController?.updateTitle()
                currentDevice.delegate = vm.bloodPressureController
            }

            is Scale -> {
                if (vm.scaleController == null)
                    vm.scaleController = ScaleController(requireView())
                vm.scaleController?.updateTitle()
                currentDevice.delegate = vm.scaleController
            }

            is Stethoscope -> {
                if (vm.stethoscopeController == null)
                    vm.stethoscopeController = StethoscopeController(
                        requireView(), requireActivity(), vm.bluetoothManager.ekoInstance
                    )
                // Reassigned on every call so the controller follows whatever Eko instance the
                // Bluetooth manager holds now, even if the controller was created earlier.
                vm.stethoscopeController?.ekoInstance = vm.bluetoothManager.ekoInstance
                vm.stethoscopeController?.updateTitle()
                currentDevice.delegate = vm.stethoscopeController
            }
        }
    }

    private fun restorePreviousState(view: View) {
        // Controllers refresh against the new view before the current device is shown again, so
        // restored readings appear at once.
        vm.pulseOxController?.forceUpdate(view)
        vm.thermometerController?.forceUpdate(view)
        vm.bloodPressureController?.forceUpdate(view)
        vm.scaleController?.forceUpdate(view)
        vm.stethoscopeController?.forceUpdate(view)
        vm.currentDevice?.let (this::updateDevice)
    }
}
