/*
 * Hosts the Bluetooth device screen, which holds a device list fragment and a preview fragment and
 * shows them side by side or one at a time, depending on a tag on the inflated layout root. Each
 * layout load, at creation and on every configuration change, inflates the view again, replaces
 * both fragments with new instances, makes the new list the manager's delegate and restarts
 * scanning. A receiver for adapter state changes is registered in onStart and removed in onStop or
 * on Done. A flag keeps it from being unregistered twice. Whether the Done button is visible
 * decides if Back leaves the screen or returns from the preview to the list.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.ActivityBluetoothBinding
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Peripheral
import gov.va.vamf.vavideoconnect.ui.videoconference.GenericDialog
import gov.va.vamf.vavideoconnect.utils.focus
import javax.inject.Inject

@AndroidEntryPoint
class BluetoothActivity : Hilt_BluetoothActivity() {
    /**
     * Replaced on every loadLayout, so view references taken from an older binding point at a
     * detached view hierarchy.
     */
    lateinit var binding: ActivityBluetoothBinding
    /**
     * Set only when showFragments runs during a layout load and both containers already hold
     * fragments; otherwise it stays null, which is why callers use safe calls.
     */
    var bluetoothList: BluetoothList? = null
    private var bluetoothPreview: BluetoothPreview? = null
    @Inject lateinit var bluetoothStateReceiver: BluetoothStateReceiver
    /**
     * Lets both onStop and doneButtonPressed unregister the receiver; unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private var isReceiverRegistered = false
    /**
     * True only while loadLayout runs; it tells showFragments to create new fragments and restart
     * scanning instead of just toggling their visibility.
     */
    private var orientationUpdating: Boolean = false
    private var fm: FragmentManager = supportFragmentManager

    /**
     * The view model outlives configuration changes, so the manager and device state survive while
     * the fragments are recreated.
     */
    val vm: BluetoothActivityViewModel by viewModels()

    val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if(result.resultCode == Activity.RESULT_OK) {
                // The trailing lambda is handed to startScanning and opens ResetBluetoothDialog
                // when the manager invokes it.
                vm.bluetoothManager.startScanning(this) {
                    ResetBluetoothDialog.openDialog(this)
                }
            } else openBluetoothDisabledDialog()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both checks run before the layout is inflated and do not stop it, so the Bluetooth and
        // location dialogs can both appear.
        if(!BluetoothManager.isBluetoothEnabled(this))
            openBluetoothUnavailableDialog()

        val locationManager: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            openLocationDisabledDialog()

        loadLayout()
    }

    override fun onStart() {
        super.onStart()

        val bluetoothFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

        // On API 34 and later the overload with an explicit export flag is used; older releases
        // use the two-argument overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            registerReceiver(bluetoothStateReceiver, bluetoothFilter, RECEIVER_EXPORTED)
        else
            registerReceiver(bluetoothStateReceiver, bluetoothFilter)

        isReceiverRegistered = true
    }

    override fun onStop() {
        super.onStop()
        unregisterBluetoothReceiver()
    }

    private fun unregisterBluetoothReceiver() {
        if(isReceiverRegistered) {
            unregisterReceiver(bluetoothStateReceiver)
            isReceiverRegistered = false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A new layout variant can change the single-column tag, and loading it also restarts
        // scanning with new fragments.
        loadLayout()
    }

    override fun onBackPressed() {
        // Done is visible only while the list shows, so Back then acts as Done. Otherwise the
        // preview alone is showing and Back returns to the list. super.onBackPressed is never
        // called.
        when (binding.doneButton.visibility) {
            View.VISIBLE -> {
                doneButtonPressed()
            }
            else -> {
                backButtonPressed()
            }
        }
    }

    fun openPreview(device: Peripheral) {
        // In two-column mode the preview is already visible, so only its content changes. In
        // single-column mode the list is hidden behind it.
        bluetoothPreview?.updateDevice(device)
        if(isSingleColumn())
            showFragments(show_list = false, show_preview = true)
    }

    private fun doneButtonPressed() {
        vm.bluetoothManager.stopScanning()
        // Scanning stops and peripherals are released before MainActivity is started. CLEAR_TOP
        // removes activities above an existing MainActivity, and clearing the receiver flag here
        // makes the later onStop skip unregistering.
        bluetoothList?.destroyPeripherals()
        unregisterBluetoothReceiver()
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }
    private fun backButtonPressed() {
        showFragments(show_list = true, show_preview = false)
        focusDeviceRow()
    }

    private fun loadLayout() {
        // Must be set before showFragments so the replacement branch runs, and cleared afterwards
        // so later calls from Back or openPreview only toggle visibility.
        orientationUpdating = true

        binding = ActivityBluetoothBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // For example, a root tagged "single_column_view" shows only the list, and any other tag,
        // or none, shows both fragments.
        if(isSingleColumn()) { // Single column
            showFragments(show_list = true, show_preview = false)
        }
        else {  // Multiple column, just show everything
            showFragments(show_list = true, show_preview = true)
        }

        // backButton is nullable because not every layout variant contains it.
        binding.backButton?.setOnClickListener { backButtonPressed() }
        binding.doneButton.setOnClickListener { doneButtonPressed() }
        binding.appVersion.text = getString(R.string.app_version_text, "1.12.11")
        binding.title.focus()

        orientationUpdating = false
    }

    fun openBluetoothDisabledDialog() {
        val dialog = GenericDialog()
        dialog.title = getString(R.string.bluetooth_disabled)
        dialog.content = getString(R.string.bluetooth_disabled_text)
        dialog.positiveButton = getString(R.string.bluetooth_dialog_close)
        dialog.show(fm, "BluetoothDisabledDialog")
    }

    fun openLocationDisabledDialog() {
        val dialog = GenericDialog()
        dialog.title = getString(R.string.bluetooth_location_disabled)
        dialog.content = getString(R.string.bluetooth_location_disabled_text)
        dialog.positiveButton = getString(R.string.bluetooth_dialog_close)
        dialog.show(fm, "LocationDisabledDialog")
    }

    fun openBluetoothUnavailableDialog() {
        val dialog = GenericDialog()
        dialog.callbacks = object: GenericDialog.Callbacks {
            override fun positiveBehavior() {
                // Closing this dialog runs onBackPressed; while the list is showing, that acts as
                // Done and returns to MainActivity.
                onBackPressed()
            }
        }
        dialog.title = getString(R.string.bluetooth_unavailable)
        dialog.content = getString(R.string.bluetooth_unavailable_text)
        dialog.positiveButton = getString(R.string.bluetooth_dialog_close)
        dialog.show(fm, "BluetoothUnavailableDialog")
    }

    private fun focusDeviceRow() {
        bluetoothList?.focusCurrentDeviceRow()
    }

    private fun isSingleColumn(): Boolean {
        return binding.rootView.tag == "single_column_view"
    }

    private fun showFragments(show_list: Boolean, show_preview: Boolean) {
        // If either container has no fragment yet, nothing is shown or hidden and the app bar is
        // left unchanged.
        var listFrag: Fragment = fm.findFragmentById(R.id.list_fragment) ?: return
        var previewFrag: Fragment = fm.findFragmentById(R.id.preview_fragment) ?: return
        val fragmentTransaction: FragmentTransaction? = fm.beginTransaction()
            .setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out)

        // If screen is rotated, fragments need to be created, and the new ones are shown or hidden
        fragmentTransaction?.apply {
            if(orientationUpdating) {
                BluetoothList().also {
                    // The manager reports to the list just created, so results no longer go to the
                    // fragment being replaced.
                    vm.bluetoothManager.delegate = it
                    vm.bluetoothManager.startScanning(this@BluetoothActivity) {
                        ResetBluetoothDialog.openDialog(this@BluetoothActivity)
                    }
                    replace(R.id.list_fragment, it)
                    bluetoothList = it
                    listFrag = it
                }
                BluetoothPreview().also {
                    replace(R.id.preview_fragment, it)
                    bluetoothPreview = it
                    previewFrag = it
                }
            }
            // listFrag and previewFrag now refer to the new instances, so visibility applies to
            // the fragments added in this same transaction.
            if(show_preview) show(previewFrag)
            else hide(previewFrag)
            if(show_list) show(listFrag)
            else hide(listFrag)
            // commit schedules the transaction rather than running it at once.
            commit()
        }
        updateAppBar(show_list)
    }

    private fun updateAppBar(show_list: Boolean) {
        // With the list visible, the title and Done show. With the preview alone, only Back shows,
        // which is the state onBackPressed reads.
        if(show_list) {
            binding.doneButton.visibility = View.VISIBLE
            binding.backButton?.visibility = View.INVISIBLE
            binding.title.visibility = View.VISIBLE
        } else {
            binding.doneButton.visibility = View.INVISIBLE
            binding.backButton?.visibility = View.VISIBLE
            binding.title.visibility = View.INVISIBLE
        }
    }
}
