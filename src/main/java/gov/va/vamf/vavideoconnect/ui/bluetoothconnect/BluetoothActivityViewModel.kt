/*
 * Keeps the Bluetooth screen's state in a ViewModel so that it survives activity recreation. It
 * holds the injected manager used for scanning, the discovered peripherals, the selected device,
 * one nullable controller per device type, and saved peripherals from the repository.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import gov.va.vamf.vavideoconnect.data.entities.SavedPeripheral
import gov.va.vamf.vavideoconnect.data.repository.SavedPeripheralRepository
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.BloodPressureController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Peripheral
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PulseOximeterController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.ScaleController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.StethoscopeController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.ThermometerController
import gov.va.vamf.vavideoconnect.utils.DataSourceStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class BluetoothActivityViewModel @Inject constructor(
    val repository: SavedPeripheralRepository,
    val bluetoothManager: BluetoothManager
): ViewModel() {

    // This data should persist between screen density changes
    var peripherals: ArrayList<Peripheral> = arrayListOf()
    /**
     * Starts null, and nothing in this class assigns it or any controller below, so readers must
     * handle null.
     */
    var currentDevice: Peripheral? = null
    var stethoscopeController: StethoscopeController? = null
    var bloodPressureController: BloodPressureController? = null
    var scaleController: ScaleController? = null
    var pulseOxController: PulseOximeterController? = null
    var thermometerController: ThermometerController? = null

    /**
     * Requested once when the ViewModel is built, so a recreated activity observes the same
     * LiveData instead of starting a new query.
     */
    val savedPeripherals: LiveData<DataSourceStatus<List<SavedPeripheral>>> = repository.getSavedPeripherals()
}
