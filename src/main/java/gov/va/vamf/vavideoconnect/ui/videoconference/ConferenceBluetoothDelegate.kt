/*
 * Handles Bluetooth device events for the conference screen: it matches each GATT connection to a
 * peripheral in the view model by device name, and rebuilds the on-screen peripheral stack
 * whenever a new peripheral joins. Incoming characteristic data is sent to the matching
 * peripheral's readData, and that peripheral's delegate is the controller for its type.
 * Controllers live on the view model and are created once per type, so their readings outlast
 * layout rebuilds. updateLayout hides every panel, attaches controllers, replays their stored
 * state, and then shows either the minimized vitals panel or one panel per connected type.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import android.view.View

import com.dorsazo.ekoconnect.device.ECDevice

import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.DeviceEvents
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.BloodPressure
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.BloodPressureController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Peripheral
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PulseOximeter
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PulseOximeterController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Scale
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.ScaleController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Thermometer
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.ThermometerController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Class responsible for handling and managing the conference view model's peripherals including layout changes and also connecting and disconnecting from devices.
 */
class ConferenceBluetoothDelegate(val activity: ConferenceActivity) : DeviceEvents,
    CoroutineScope by MainScope() {
    /**
     * Every device offered is accepted, so any filtering has to happen before this callback or
     * inside Peripheral.createPeripheral.
     */
    override fun shouldConnectToDevice(bluetoothDevice: BluetoothDevice): Boolean {
        return true
    }

    override fun deviceConnected(bluetoothGatt: BluetoothGatt) {
        // A device without a name is ignored, because every later lookup matches on the name.
        val deviceName = bluetoothGatt.device.name ?: return
        // On a reconnect, the old GATT is disconnected and closed before the new one is stored, so
        // the same Peripheral and its controller are reused; the early return skips adding a
        // duplicate and skips the layout rebuild.
        getPeripheral(deviceName)?.let { peripheral ->
            peripheral.gatt?.disconnect()
            peripheral.gatt?.close()
            peripheral.gatt = bluetoothGatt
            return
        }
        // If createPeripheral yields null, nothing is added and the layout is left alone.
        Peripheral.createPeripheral(
            deviceName,
            bluetoothGatt.device.address!!
        )?.let { peripheral ->
            peripheral.gatt = bluetoothGatt
            activity.vm.peripherals.add(peripheral)
            // The layout is rebuilt only when the peripheral list has grown.
            updateLayout()
        }
    }

    override fun deviceDisconnected(bluetoothGatt: BluetoothGatt) {
        // The peripheral stays in the list with a null gatt, and no layout update runs, so its
        // panel remains visible and a later connection reattaches through deviceConnected.
        getPeripheral(bluetoothGatt.device.name ?: return)?.let { peripheral ->
            peripheral.gatt?.disconnect()
            peripheral.gatt?.close()
            peripheral.gatt = null
        }
    }

    /**
     * Only the flag and the stethoscope button change; stethoscope devices never enter the
     * peripheral list.
     */
    override fun ekoConnected(device: ECDevice) {
        activity.vm.ekoConnected = true
        activity.updateStethoscopeBtn()
    }

    override fun ekoDisconnected(device: ECDevice) {
        activity.vm.ekoConnected = false
        activity.updateStethoscopeBtn()
    }

    override fun dataChanged(
        bluetoothGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // Data from a device with no name or no matching peripheral is dropped.
        getPeripheral(bluetoothGatt.device.name ?: return)?.let { peripheral ->
            peripheral.readData(characteristic)
        }
    }

    override fun batteryRead(
        bluetoothGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // Battery readings are ignored here
    }

    /**
     * The work runs in this object's MainScope, so the view changes happen on the main dispatcher
     * whatever thread calls in. The order matters: hide everything, attach controllers, replay
     * their state, then decide which panels to show.
     */
    fun updateLayout() {
        launch {
            activity.binding.peripheralStackInclude.vitalsLayout.visibility = View.GONE
            activity.binding.peripheralStackInclude.pulseOximeterLayout.visibility = View.GONE
            activity.binding.peripheralStackInclude.bloodPressureLayout.visibility = View.GONE
            activity.binding.peripheralStackInclude.scaleLayout.visibility = View.GONE
            activity.binding.peripheralStackInclude.thermometerLayout.visibility = View.GONE
            activity.binding.hideShowPeripheralStack.visibility = View.INVISIBLE
            activity.binding.peripheralStackInclude.peripheralStack.visibility = View.INVISIBLE

            activity.vm.peripherals.forEach { peripheral -> updateLayoutFor(peripheral) }
            // This runs after the delegates are set, so controllers that already existed redraw
            // their last readings into the freshly hidden layouts.
            restorePreviousState()
            toggleViews()
        }
    }

    /** Sets controllers first time and then sets the delegate for the given Peripheral **/
    private fun updateLayoutFor(peripheral: Peripheral) {
        // Each controller type is created only when missing, so two peripherals of the same type
        // share one controller. A peripheral of any other type gets no delegate.
        if (peripheral is PulseOximeter) {
            val layout = activity.binding.peripheralStackInclude.pulseOximeterLayout
            if (activity.vm.pulseOxController == null) {
                activity.vm.pulseOxController = PulseOximeterController(layout)
            }
            peripheral.delegate = activity.vm.pulseOxController
        } else if (peripheral is Thermometer) {
            val layout = activity.binding.peripheralStackInclude.thermometerLayout
            if (activity.vm.thermometerController == null) {
                activity.vm.thermometerController = ThermometerController(layout)
            }
            peripheral.delegate = activity.vm.thermometerController
        } else if (peripheral is BloodPressure) {
            val layout = activity.binding.peripheralStackInclude.bloodPressureLayout
            if (activity.vm.bloodPressureController == null) {
                activity.vm.bloodPressureController = BloodPressureController(layout)
            }
            peripheral.delegate = activity.vm.bloodPressureController
        } else if (peripheral is Scale) {
            val layout = activity.binding.peripheralStackInclude.scaleLayout
            if (activity.vm.scaleController == null) {
                activity.vm.scaleController = ScaleController(layout)
            }
            peripheral.delegate = activity.vm.scaleController
        }
    }

    private fun toggleViews() {
        // With an empty list, every panel stays hidden from the reset in updateLayout.
        if (activity.vm.peripherals.isNotEmpty()) {
            activity.binding.hideShowPeripheralStack.visibility = View.VISIBLE
            activity.binding.peripheralStackInclude.peripheralStack.visibility = View.VISIBLE
            // The minimized state shows only the vitals summary and clears the view handed to the
            // call service.
            if (activity.vm.peripheralsMinimized) {
                activity.binding.peripheralStackInclude.vitalsLayout.visibility = View.VISIBLE
                activity.binding.peripheralStackInclude.pulseOximeterLayout.visibility = View.GONE
                activity.binding.peripheralStackInclude.bloodPressureLayout.visibility = View.GONE
                activity.binding.peripheralStackInclude.scaleLayout.visibility = View.GONE
                activity.binding.peripheralStackInclude.thermometerLayout.visibility = View.GONE
                activity.callService?.setViewToDraw(null)
            } else {
                activity.binding.peripheralStackInclude.vitalsLayout.visibility = View.GONE
                // The when has no else branch, so a peripheral type not listed here shows no
                // panel.
                activity.vm.peripherals.forEach { peripheral ->
                    when (peripheral) {
                        is PulseOximeter -> activity.binding.peripheralStackInclude.pulseOximeterLayout.visibility =
                            View.VISIBLE
                        is Thermometer -> activity.binding.peripheralStackInclude.thermometerLayout.visibility =
                            View.VISIBLE
                        is BloodPressure -> activity.binding.peripheralStackInclude.bloodPressureLayout.visibility =
                            View.VISIBLE
                        is Scale -> activity.binding.peripheralStackInclude.scaleLayout.visibility =
                            View.VISIBLE
                    }
                }
                // The whole peripheral stack is handed to the call service as the view to draw.
                activity.callService?.setViewToDraw(
                    activity.binding.peripheralStackInclude.peripheralStack)
            }
            // requestLayout is posted to a later main-loop pass, so it runs after the visibility
            // changes made above.
            Handler(Looper.getMainLooper()).post {
                activity.binding.peripheralStackInclude.peripheralStack.requestLayout()
            }
        }
    }

    private fun restorePreviousState() {
        // Controllers that were never created are skipped through the safe calls.
        activity.vm.pulseOxController?.forceUpdate(activity.binding.peripheralStackInclude.pulseOximeterLayout)
        activity.vm.thermometerController?.forceUpdate(activity.binding.peripheralStackInclude.thermometerLayout)
        activity.vm.bloodPressureController?.forceUpdate(activity.binding.peripheralStackInclude.bloodPressureLayout)
        activity.vm.scaleController?.forceUpdate(activity.binding.peripheralStackInclude.scaleLayout)
    }

    /**
     * The match is a case-insensitive prefix, so a stored deviceName of "Abc" matches an
     * advertised name of "ABC-12". The first match in list order wins.
     */
    private fun getPeripheral(deviceName: String): Peripheral? {
        activity.vm.peripherals.forEach { device ->
            if (deviceName.startsWith(device.deviceName, true)) {
                return device
            }
        }
        return null
    }
}
