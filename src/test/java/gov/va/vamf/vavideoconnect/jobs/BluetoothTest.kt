package gov.va.vamf.vavideoconnect.jobs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.jobs.App.await
import gov.va.vamf.vavideoconnect.jobs.App.click
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** A patient connects a health device before a visit, and it is kept for the next one (A19). */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    companion object {
        @JvmStatic @BeforeClass
        fun host() = StandIns.start()
    }

    @After
    fun close() = App.close()

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    private fun Activity.lists(name: String) =
        ArrayList<View>().also { findViewById<View>(R.id.recycler_view).findViewsWithText(it, name, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    private fun MainActivity.openBluetooth(): BluetoothActivity {
        click(findViewById(R.id.connect_bluetooth_btn))
        return App.open(App.started())
    }

    @Test
    fun aBloodPressureMonitorNearbyIsListedAndKeptForTheNextVisit() {
        val adapter = App.app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(App.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val screen = App.launch().openBluetooth()
        // On a phone the list shows first, and the preview only for an opened device.
        fun shows(id: Int) = screen.supportFragmentManager.findFragmentById(id)!!.isVisible
        assertTrue(shows(R.id.list_fragment) && !shows(R.id.preview_fragment))

        // The monitor advertises; it serves the blood pressure measurement.
        val device = adapter.getRemoteDevice("00:09:1F:8A:21:5C")
        shadowOf(device).setName("A&D_UA-651BLE")
        val measurement = BluetoothGattService(uuid("1810"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid("2a35"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0).apply {
                addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(measurement)
            shadowOf(gatt).allowCharacteristicNotification(measurement.characteristics.single())
        }
        // The screen's scan, running on the platform scanner, reports it.
        val scan = screen.vm.bluetoothManager.leScanCallback
        assertTrue(scan in shadowOf(adapter.bluetoothLeScanner).scanCallbacks)
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0L))
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        await("the monitor in the list") { screen.lists("Blood Pressure") }
        // The connected monitor's preview opens; back shows the list, where its row opens the preview again.
        await("the monitor's preview") { shows(R.id.preview_fragment) && !shows(R.id.list_fragment) }
        click(screen.findViewById(R.id.back_button))
        assertTrue(shows(R.id.list_fragment) && !shows(R.id.preview_fragment))
        val rows = screen.findViewById<ViewGroup>(R.id.recycler_view)
        click((0 until rows.childCount).map { rows.getChildAt(it) }.single {
            ArrayList<View>().also { found -> it.findViewsWithText(found, "Blood Pressure", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
        })
        assertTrue(shows(R.id.preview_fragment) && !shows(R.id.list_fragment))

        click(screen.findViewById(R.id.done_button))
        val again = App.open<MainActivity>(App.started()).openBluetooth()
        await("the saved monitor in the list") { again.lists("Blood Pressure") }
    }
}
