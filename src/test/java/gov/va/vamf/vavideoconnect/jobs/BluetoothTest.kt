package gov.va.vamf.vavideoconnect.jobs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorsazo.library.utils.TestingUtils
import com.dorsazo.ui.graph.EkoGraphView
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.jobs.App.await
import gov.va.vamf.vavideoconnect.jobs.App.click
import gov.va.vamf.vavideoconnect.jobs.App.gattService
import gov.va.vamf.vavideoconnect.jobs.App.send
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothActivity
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PeripheralType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A patient connects a health device before a visit, sees its readings, and it is kept for the next
 * visit (A19): the devices come through the Bluetooth screen's own scan, list and preview.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    companion object {
        @JvmStatic @BeforeClass
        fun host() = StandIns.start()
    }

    @After
    fun close() {
        TestingUtils.sIsProbablyRunningOnEmulator = null
        App.close()
    }

    private fun Activity.lists(name: String) =
        ArrayList<View>().also { findViewById<View>(R.id.recycler_view).findViewsWithText(it, name, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.openBluetooth(): BluetoothActivity {
        click(findViewById(R.id.connect_bluetooth_btn))
        return App.open(App.started())
    }

    /** The Bluetooth screen, opened from the main screen with Bluetooth and location on. */
    private fun screen(): BluetoothActivity {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        shadowOf(App.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        return App.launch().openBluetooth()
    }

    @Test
    fun aBloodPressureMonitorNearbyIsListedShowsItsReadingAndIsKeptForTheNextVisit() {
        val screen = screen()
        // On a phone the list shows first, and the preview only for an opened device.
        fun shows(id: Int) = screen.supportFragmentManager.findFragmentById(id)!!.isVisible
        assertTrue(shows(R.id.list_fragment) && !shows(R.id.preview_fragment))

        // The monitor advertises the blood pressure measurement and its battery; the screen's scan, on the platform scanner, reports it.
        val scan = screen.vm.bluetoothManager.leScanCallback
        assertTrue(scan in shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks)
        val measurement = gattService("1810", "2a35", PROPERTY_INDICATE)
        val battery = gattService("180f", "2a19", PROPERTY_READ).apply { characteristics.single().value = byteArrayOf(85) }
        val gatt = App.device(screen.vm.bluetoothManager, "A&D_UA-651BLE", measurement, battery)
        await("the monitor in the list") { screen.lists("Blood Pressure") }
        // The connected monitor's preview opens and shows its reading: flags (mmHg, pulse rate), systolic, diastolic, mean, pulse.
        await("the monitor's preview") { shows(R.id.preview_fragment) && !shows(R.id.list_fragment) }
        gatt.send(measurement, 0x04, 120, 0, 80, 0, 93, 0, 70, 0)
        assertEquals(listOf("120/80", "Mean (93)", "PR (70)"),
            listOf(R.id.blood_pressure_value, R.id.blood_pressure_mean, R.id.blood_pressure_pulse).map { screen.text(it) })
        assertEquals(85, screen.vm.peripherals.single().batteryLevel)
        // With a time stamp (flags bit 1) the pulse rate follows its seven bytes.
        gatt.send(measurement, 0x06, 120, 0, 80, 0, 93, 0, 0xe8, 0x07, 1, 15, 9, 30, 0, 72, 0)
        assertEquals("PR (72)", screen.text(R.id.blood_pressure_pulse))
        // A failed measurement reports 255: the reading asks for a retry instead.
        gatt.send(measurement, 0x04, 255, 0, 255, 0, 255, 0, 255, 0)
        assertEquals(screen.getString(R.string.bluetooth_blood_pressure_retry), screen.text(R.id.blood_pressure_value))

        // Back shows the list, where the monitor's row opens the preview again.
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

    @Test
    fun theScaleOximeterAndThermometerReadingsShowAsTheirRulesSay() {
        val screen = screen()
        val manager = screen.vm.bluetoothManager
        val weight = gattService("181d", "2a9d", PROPERTY_INDICATE)
        val oximetry = gattService(PeripheralType.PULSE_OXIMETER.serviceId, "0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b", PROPERTY_NOTIFY)
        val temperature = gattService("1809", "2a1c", PROPERTY_INDICATE)
        val scale = App.device(manager, "A&D_UC-352BLE", weight)
        val oximeter = App.device(manager, "Nonin3230_502644174", oximetry)
        val thermometer = App.device(manager, "FORA IR42", temperature)
        await("the three devices") { screen.vm.peripherals.count { it.connected } == 3 }

        // The scale sends kilograms in 0.005 kg steps (14000 is 70 kg) or pounds in 0.01 lb steps; it shows pounds.
        scale.send(weight, 0x00, 14000 and 0xFF, 14000 shr 8)
        assertEquals("154.3", screen.text(R.id.scale_value))
        scale.send(weight, 0x01, 18050 and 0xFF, 18050 shr 8)
        assertEquals("180.5", screen.text(R.id.scale_value))
        // Pounds with a time stamp (flags bit 1) stay pounds.
        scale.send(weight, 0x03, 17000 and 0xFF, 17000 shr 8, 0xe8, 0x07, 1, 15, 9, 30, 0)
        assertEquals("170.0", screen.text(R.id.scale_value))

        // SpO2 at byte 7, pulse rate (big-endian) at bytes 8 and 9; 127 means no reading (finger out): the last one stays.
        oximeter.send(oximetry, 0x0a, 0x04, 0x00, 0x12, 0x00, 0x3c, 0x00, 97, 0x00, 72)
        oximeter.send(oximetry, 0x0a, 0x04, 0x00, 0x12, 0x00, 0x3c, 0x00, 127, 0x01, 0xff)
        assertEquals("97" to "(72)", screen.text(R.id.oximeter_oxygen) to screen.text(R.id.oximeter_pulse))

        // 36.9 °C (mantissa 369, exponent -1) shows in °F; 45.0 °C is outside the accepted range and dropped.
        thermometer.send(temperature, 0x00, 0x71, 0x01, 0x00, 0xff)
        thermometer.send(temperature, 0x00, 0xc2, 0x01, 0x00, 0xff)
        assertEquals("98.4", screen.text(R.id.thermometer_temp))
    }

    @Test
    fun aStethoscopeStreamsIntoThePreviewUntilItDisconnects() {
        // The device library's mock stethoscope stands for the device; the screen's Eko scan finds it.
        TestingUtils.sIsProbablyRunningOnEmulator = true
        val screen = screen()
        val graph = screen.findViewById<EkoGraphView>(R.id.ecGraphPlayer)
        await("the stream in the preview's graph") { graph.totalTimeProcessed() > 0 }
        assertTrue(screen.lists("Stethoscope"))

        // Done disconnects the stethoscope, and the graph is cleared.
        click(screen.findViewById(R.id.done_button))
        await("the graph cleared") { !screen.vm.peripherals.single().connected && graph.totalTimeProcessed() == 0.0 }
    }
}
