/*
 * Runs the screen listing Bluetooth peripherals that the host activity's view model keeps in
 * `vm.peripherals`, and updates those entries from the device callbacks of `DeviceEvents`.
 * Peripherals are looked up by device-name prefix, so a connection event finds an existing entry,
 * or a new entry is created, saved to the database and previewed. List changes and redraws run in
 * `launch` blocks on the fragment's own main-thread scope, while database writes run on throwaway
 * threads. The callbacks read `vm`, so they rely on `onViewCreated` having run first.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.device.flow.batteryLevel
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.data.db.SavedPeripheralDatabase
import gov.va.vamf.vavideoconnect.data.entities.SavedPeripheral
import gov.va.vamf.vavideoconnect.databinding.FragmentBluetoothListBinding
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Peripheral
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PeripheralType
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Stethoscope
import gov.va.vamf.vavideoconnect.utils.DataSourceStatus
import gov.va.vamf.vavideoconnect.utils.SwipeToDeleteCallback
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.focus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Delegating to `MainScope()` makes every `launch` here run on the main dispatcher, which lets
 * callbacks from Bluetooth threads touch the adapter.
 */
@AndroidEntryPoint
class BluetoothList : Hilt_BluetoothList(), CoroutineScope by MainScope(), DeviceEvents {
    private var binding: FragmentBluetoothListBinding by autoCleared()
    /**
     * Assigned from the hosting `BluetoothActivity` in `onViewCreated`; reading it earlier throws
     * because it is `lateinit`.
     */
    lateinit var vm: BluetoothActivityViewModel

    /**
    * The adapter for the list of bluetooth devices
    * */
    var bluetoothAdapter: BluetoothDevicesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBluetoothListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hard cast throws if this fragment is hosted by any other activity.
        vm = (activity as BluetoothActivity).vm

        /**
         * Setup the list and adapter
         * */

        bluetoothAdapter = BluetoothDevicesAdapter(vm.peripherals)

        // The adapter wraps the same `vm.peripherals` list, so each change to that list must be
        // followed by a matching notify call.
        binding.recyclerView.adapter = bluetoothAdapter

        // Saved peripherals are observed before the highlight is restored; rows loaded from the
        // database arrive later through `launch`.
        allowItemDeletion(binding.recyclerView)
        observeSavedPeripherals()
        restorePreviousState()
        checkEmptyList()
    }

    override fun onDestroyView() {
        vm.savedPeripherals.removeObservers(viewLifecycleOwner)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Cancelling the scope stops the battery collectors started in `ekoConnected`, and any
        // blocks still queued are dropped.
        cancel()
        super.onDestroy()
    }


    /********************************************************************************************
     * Device triggers
     * -----------------------------------------------------------------------------------------*/


    override fun shouldConnectToDevice(bluetoothDevice: BluetoothDevice): Boolean {
        // A null name refuses the connection. A name with no matching entry yields `null == null`,
        // which is true, so unknown devices are accepted. Known devices are accepted only while
        // they hold no GATT.
        return getPeripheral(bluetoothDevice.name ?: return false)?.gatt == null
    }

    override fun deviceConnected(bluetoothGatt: BluetoothGatt) {
        // A known device gets the new GATT and a preview; an unknown one goes through
        // `addNewPeripheral`, which also saves it.
        getPeripheral(bluetoothGatt.device.name)?.let {
            launch {
                it.gatt = bluetoothGatt
                it.connected = true

                bluetoothAdapter?.notifyDataSetChanged()

                openPreview(it)

            }
        } ?: addNewPeripheral(bluetoothGatt)
    }

    override fun deviceDisconnected(bluetoothGatt: BluetoothGatt) {
        getPeripheral(bluetoothGatt.device.name)?.let {
            launch {
                it.connected = false
                it.batteryLevel = null

                // The connection is closed and `gatt` is cleared, so `shouldConnectToDevice`
                // accepts this device again on the next scan.
                it.gatt?.disconnect()
                it.gatt?.close()

                it.gatt = null

                bluetoothAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun ekoConnected(device: ECDevice) {
        // The stethoscope is keyed by its type's name, not by its advertised name. If the device
        // reports no address, the literal `"eko"` is used as its id.
        if (!containsPeripheral(PeripheralType.STETHOSCOPE.deviceName)) {
            Peripheral.createPeripheral(PeripheralType.STETHOSCOPE.deviceName, device.address ?: "eko")?.let {
                vm.peripherals.add(it)

                savePeripheralToDb(it.deviceName, it.id)

                notifyNewPeripheral()
            }
        }

        getPeripheral(PeripheralType.STETHOSCOPE.deviceName)?.let {
            // The `connected` guard stops repeated connect events from opening more previews or
            // starting more battery collectors.
            if (!it.connected) {
                it.connected = true

                launch {
                    bluetoothAdapter?.notifyDataSetChanged()

                    openPreview(it)

                    (it as Stethoscope).connectionUpdated()
                }

                // Observe battery levels from manufacture library
                launch {
                    // Collection lasts until the flow ends or the scope is cancelled, and each
                    // emitted level triggers a full list redraw.
                    device.batteryLevel()
                        .collect { batteryLevel ->
                            it.batteryLevel = batteryLevel
                            bluetoothAdapter?.notifyDataSetChanged()
                        }
                }
            }
        }
    }

    override fun ekoDisconnected(device: ECDevice) {
        getPeripheral(PeripheralType.STETHOSCOPE.deviceName)?.let {
            launch {
                it.batteryLevel = null
                it.connected = false

                (it as Stethoscope).connectionUpdated()

                bluetoothAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * The characteristic is parsed by the matching peripheral, then the row is redrawn to show the
     * new battery value.
     */
    override fun batteryRead(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        getPeripheral(bluetoothGatt.device.name)?.let {
            launch {
                it.readBattery(characteristic)

                bluetoothAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun dataChanged(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        getPeripheral(bluetoothGatt.device.name)?.let {
            launch {
                // Incoming data is handed to the peripheral only, with no list redraw.
                it.readData(characteristic)
            }
        }
    }


    /********************************************************************************************
     * Peripheral Managers
     * -----------------------------------------------------------------------------------------*/

    /**
     * Disconnect all BLE communication from bluetooth devices
     * */
    fun destroyPeripherals() {
        // Connections are only torn down. The `connected` flags and `gatt` references are left as
        // they are.
        getBluetoothManager()?.disconnectFromEko()

        vm.peripherals.forEach { peripheral ->
            peripheral.gatt?.let { gatt ->
                gatt.disconnect()
                gatt.close()
            }
        }
    }


    /********************************************************************************************
     * Navigation
     * -----------------------------------------------------------------------------------------*/

    fun openPreview(device: Peripheral) {
        // Storing the device lets `restorePreviousState` and `focusCurrentDeviceRow` find it again
        // after the view is recreated.
        vm.currentDevice = device
        highlightRow(device)

        (activity as? BluetoothActivity)?.openPreview(device)
    }

    fun focusCurrentDeviceRow() {
        vm.currentDevice?.let { device ->
            val position = vm.peripherals.indexOf(device)
            // This returns null when the row is not laid out, so focus quietly does nothing then.
            val conductorBtnRow = binding.recyclerView.findViewHolderForAdapterPosition(position)

            conductorBtnRow?.itemView?.focus()
        }
    }


    /********************************************************************************************
     * Restore State
     * -----------------------------------------------------------------------------------------*/

    private fun getBluetoothManager(): BluetoothManager? {
        return vm.bluetoothManager
    }

    private fun restorePreviousState() {
        vm.currentDevice?.let { highlightRow(it) }
    }

    private fun highlightRow(device: Peripheral) {
        vm.peripherals.forEachIndexed { i, peripheral ->
            if (device.deviceName.startsWith(peripheral.deviceName, ignoreCase = true)) {
                bluetoothAdapter?.updateHighlightedPosition(position = i)
            }
        }
    }


    /********************************************************************************************
     * Manage Bluetooth Device Records
     * -----------------------------------------------------------------------------------------*/

    private fun observeSavedPeripherals() {
        vm.savedPeripherals.observe(viewLifecycleOwner) { responseData ->
            when (responseData.status) {
                // Only successful loads are used. Each non-empty result is passed entry by entry
                // to `addNewPeripheral`, which skips names already listed.
                DataSourceStatus.Status.SUCCESS -> {
                    responseData.data?.let { bluetoothDevices ->
                        if (bluetoothDevices.isNotEmpty()) {
                            bluetoothDevices.toList().forEach { peripheral ->
                                addNewPeripheral(peripheral)
                            }
                        }
                    }
                }

                else -> {}
            }
        }
    }


    /********************************************************************************************
     * Manage Data Source
     * -----------------------------------------------------------------------------------------*/

    /**
     * Retrieve a Peripheral from its device name.
     * @return Peripheral
     * */
    private fun getPeripheral(deviceName: String): Peripheral? {
        // The first entry in list order whose stored name is a case-insensitive prefix of the
        // query wins. For example, "abc-7" finds an entry named "ABC".
        return vm.peripherals.firstOrNull {
            deviceName.startsWith(it.deviceName, ignoreCase = true)
        }
    }

    private fun containsPeripheral(deviceName: String): Boolean {
        return getPeripheral(deviceName) != null
    }

    private fun addNewPeripheral(savedPeripheral: SavedPeripheral) {
        // The duplicate check runs now, but the add is deferred to `launch`.
        if (!containsPeripheral(savedPeripheral.deviceName)) {
            Peripheral.createPeripheral(savedPeripheral.deviceName, savedPeripheral.deviceId)?.let {
                launch {
                    vm.peripherals.add(it)
                    notifyNewPeripheral()
                }
            }
        }
    }

    private fun addNewPeripheral(bluetoothGatt: BluetoothGatt) {
        if (!containsPeripheral(bluetoothGatt.device.name)) {
            // A peripheral built from a live connection starts out connected with its GATT
            // attached, before it is shown, saved and previewed.
            Peripheral.createPeripheral(bluetoothGatt.device.name, bluetoothGatt.device.address)?.let { peripheral ->
                peripheral.gatt = bluetoothGatt
                peripheral.connected = true

                launch {
                    vm.peripherals.add(peripheral)

                    savePeripheralToDb(peripheral.deviceName, peripheral.id)

                    notifyNewPeripheral()
                    openPreview(peripheral)
                }
            }
        }
    }

    fun notifyNewPeripheral() {
        // The new entry is assumed to be at the end, because both callers append with `add`.
        bluetoothAdapter?.notifyItemInserted(vm.peripherals.size - 1)
        checkEmptyList()
    }

    /*
    * Add swipe action for deleting list items
    * */
    private fun allowItemDeletion(recyclerView: RecyclerView) {
        val swipeHandler = object : SwipeToDeleteCallback(requireContext()) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The binding position is used directly as an index into `vm.peripherals`, because
                // the adapter wraps that list.
                val adapterPosition = viewHolder.bindingAdapterPosition
                val bluetoothDevice = vm.peripherals[adapterPosition]

                bluetoothDevice.gatt?.disconnect()
                bluetoothDevice.gatt?.close()

                // The database row is deleted by device name, so every saved record with that name
                // goes.
                deletePeripheralFromDb(bluetoothDevice.deviceName)

                bluetoothAdapter?.removeAt(adapterPosition)
                checkEmptyList()
            }
        }
        ItemTouchHelper(swipeHandler).attachToRecyclerView(recyclerView)
    }

    /*
    * Compare the list of bluetooth devices to see if we need to display a placeholder
    * */
    fun checkEmptyList() {
        val list = binding.recyclerView
        val empty = binding.bluetoothListEmpty

        // The placeholder is shown exactly when the shared list has no entries, and the list view
        // is shown otherwise.
        if (vm.peripherals.isEmpty()) {
            list.visibility = View.GONE
            empty.visibility = View.VISIBLE
        } else {
            list.visibility = View.VISIBLE
            empty.visibility = View.GONE
        }
    }


    /********************************************************************************************
     * DB interactions (Peripherals)
     * -----------------------------------------------------------------------------------------*/

    private fun savePeripheralToDb(deviceName: String, deviceId: String) {
        // The database work runs on a new thread to stay off the main thread. If the fragment is
        // detached, `activity` is null and nothing is saved.
        Thread {
            activity?.let { SavedPeripheralDatabase.getDatabase(it.applicationContext) }
                ?.savedPeripheralDao()
                ?.insertPeripheral(SavedPeripheral(deviceName = deviceName, deviceId = deviceId))
        }.start()
    }

    fun deletePeripheralFromDb(deviceName: String) {
        // Like `savePeripheralToDb`, the delete runs on its own thread and is skipped when no
        // activity is attached.
        Thread {
            activity?.let { SavedPeripheralDatabase.getDatabase(it.applicationContext) }
                ?.savedPeripheralDao()
                ?.deletePeripheral(deviceName)
        }.start()
    }
}
