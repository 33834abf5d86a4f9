package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.dorsazo.ekoconnect.IEkoConnect
import com.dorsazo.ekoconnect.device.ECDevice
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.PeripheralStackBinding
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothManager
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.DeviceEvents
import java.lang.reflect.Proxy
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each device advertises, the app's BluetoothManager connects over GATT (Robolectric's Bluetooth
 * shadows), discovers the services and subscribes; the bytes the device then sends become the
 * reading its controller shows in the peripheral stack.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceReadingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val stack: View = PeripheralStackBinding.inflate(
        LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_VAVideoConnect_NoActionBar))).root
    /** The BLE path never reaches the stethoscope SDK. */
    private val eko = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IEkoConnect::class.java)) { _, _, _ -> null } as IEkoConnect
    private val manager = BluetoothManager(context, eko)
    private lateinit var peripheral: Peripheral

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    private fun text(id: Int) = stack.findViewById<TextView>(id).text.toString()

    /** A primary service with one characteristic and its client configuration descriptor. */
    private fun service(service: String, characteristic: String, properties: Int) =
        BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(characteristic), properties, PERMISSION_READ).apply {
                addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }

    private fun gattService(service: String, characteristic: String, properties: Int) =
        service(uuid(service).toString(), uuid(characteristic).toString(), properties)

    /** The device named [name] advertises; the app connects, discovers and subscribes as it does in a visit. */
    private fun connect(name: String, vararg services: BluetoothGattService, attach: (Peripheral) -> Unit): BluetoothGatt {
        manager.delegate = object : DeviceEvents {
            override fun shouldConnectToDevice(bluetoothDevice: BluetoothDevice) = true
            override fun deviceConnected(bluetoothGatt: BluetoothGatt) {
                peripheral = Peripheral.createPeripheral(bluetoothGatt.device.name, bluetoothGatt.device.address)!!
                attach(peripheral)
                peripheral.gatt = bluetoothGatt
            }
            override fun deviceDisconnected(bluetoothGatt: BluetoothGatt) {}
            override fun ekoConnected(device: ECDevice) {}
            override fun ekoDisconnected(device: ECDevice) {}
            override fun batteryRead(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) = peripheral.readBattery(characteristic)
            override fun dataChanged(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) = peripheral.readData(characteristic)
        }
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:09:1F:8A:21:5C")
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            services.forEach { service ->
                shadowOf(gatt).addDiscoverableService(service)
                service.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
            }
        }
        manager.leScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0L))
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(device).bluetoothGatts.single()
    }

    /** A notification or indication from the device, handed over as BluetoothGatt hands it on. */
    private fun BluetoothGatt.send(service: BluetoothGattService, vararg bytes: Int) {
        val characteristic = service.characteristics.single()
        val value = ByteArray(bytes.size) { bytes[it].toByte() }
        characteristic.value = value
        shadowOf(this).gattCallback.onCharacteristicChanged(this, characteristic, value)
    }

    @Test
    fun bloodPressureReadingAndBatteryLevel() {
        val measurement = gattService("1810", "2a35", PROPERTY_INDICATE)
        val battery = gattService("180f", "2a19", PROPERTY_READ).apply { characteristics.single().value = byteArrayOf(85) }
        val gatt = connect("A&D_UA-651BLE", measurement, battery) { (it as BloodPressure).delegate = BloodPressureController(stack) }

        // Flags (mmHg, pulse rate present), systolic, diastolic, mean arterial pressure, pulse rate.
        gatt.send(measurement, 0x04, 120, 0, 80, 0, 93, 0, 70, 0)
        assertEquals("120/80", text(R.id.blood_pressure_value))
        assertEquals("Mean (93)", text(R.id.blood_pressure_mean))
        assertEquals("PR (70)", text(R.id.blood_pressure_pulse))
        assertEquals(85, peripheral.batteryLevel)

        // A failed measurement reports 255: the reading asks for a retry instead.
        gatt.send(measurement, 0x04, 255, 0, 255, 0, 255, 0, 255, 0)
        assertEquals(context.getString(R.string.bluetooth_blood_pressure_retry), text(R.id.blood_pressure_value))
    }

    @Test
    fun scaleShowsPoundsFromKilogramsAndPounds() {
        val weight = gattService("181d", "2a9d", PROPERTY_INDICATE)
        val gatt = connect("A&D_UC-352BLE", weight) { (it as Scale).delegate = ScaleController(stack) }

        // SI units, 0.005 kg steps: 14000 is 70 kg.
        gatt.send(weight, 0x00, 14000 and 0xFF, 14000 shr 8)
        assertEquals("154.3", text(R.id.scale_value))
        // Imperial units, 0.01 lb steps: 18050 is 180.5 lb.
        gatt.send(weight, 0x01, 18050 and 0xFF, 18050 shr 8)
        assertEquals("180.5", text(R.id.scale_value))
    }

    @Test
    fun pulseOximeterIgnoresItsNoReadingValue() {
        val oximetry = service(PeripheralType.PULSE_OXIMETER.serviceId, "0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b", PROPERTY_NOTIFY)
        val gatt = connect("Nonin3230_502644174", oximetry) { (it as PulseOximeter).delegate = PulseOximeterController(stack) }

        // SpO2 at byte 7, pulse rate (big-endian) at bytes 8 and 9.
        gatt.send(oximetry, 0x0a, 0x04, 0x00, 0x12, 0x00, 0x3c, 0x00, 97, 0x00, 72)
        assertEquals("97", text(R.id.oximeter_oxygen))
        assertEquals("(72)", text(R.id.oximeter_pulse))
        // 127 means no reading (finger out): the last reading stays.
        gatt.send(oximetry, 0x0a, 0x04, 0x00, 0x12, 0x00, 0x3c, 0x00, 127, 0x01, 0xff)
        assertEquals("97", text(R.id.oximeter_oxygen))
        assertEquals("(72)", text(R.id.oximeter_pulse))
    }

    @Test
    fun thermometerShowsFahrenheitAndDropsImplausibleReadings() {
        val temperature = gattService("1809", "2a1c", PROPERTY_INDICATE)
        val gatt = connect("FORA IR42", temperature) { (it as Thermometer).delegate = ThermometerController(stack) }

        // Celsius, mantissa 369 with exponent -1: 36.9 °C.
        gatt.send(temperature, 0x00, 0x71, 0x01, 0x00, 0xff)
        assertEquals("98.4", text(R.id.thermometer_temp))
        // 45.0 °C (113 °F) is outside the accepted range.
        gatt.send(temperature, 0x00, 0xc2, 0x01, 0x00, 0xff)
        assertEquals("98.4", text(R.id.thermometer_temp))
    }
}
