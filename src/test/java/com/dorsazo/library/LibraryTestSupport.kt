package com.dorsazo.library

import android.app.Application
import android.os.Looper
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.utils.TestingUtils
import com.welie.blessed.BluetoothPeripheral
import gov.va.vamf.vavideoconnect.StandIns
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

/** A library test under the app (MainApplication, which starts the SDK); its host's stand-ins run before the app starts. */
@RunWith(RobolectricTestRunner::class)
abstract class LibraryTest {
    companion object {
        @BeforeClass @JvmStatic
        fun host() = StandIns.start()
    }
}

/** The library as the SDK gets it from the app, with its mock devices (TestingUtils' emulator switch on). */
object LibraryTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun libCore(): EDLibCore {
        TestingUtils.sIsProbablyRunningOnEmulator = true
        return EDLibCore.getInstance(app)
    }

    /** The library as a new process starts it, without the devices and scans other test classes left. */
    fun freshLibCore(): EDLibCore {
        EDLibCore::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        return libCore()
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }
}

/**
 * A device connected through the library's central to Robolectric's GATT, which offers the given
 * characteristics; the test plays the device's side and sees every write. Either a new device of
 * the given type, or one the library found; `connect` connects it as the test's user does.
 */
@Suppress("DEPRECATION")
class GattDevice(core: EDLibCore, val device: EDDevice, connect: (EDDevice) -> Unit, vararg characteristics: Pair<UUID, BluetoothGattCharacteristic>) {
    constructor(core: EDLibCore, type: EDBLEDeviceType, vararg characteristics: Pair<UUID, BluetoothGattCharacteristic>) : this(core,
        EDDevice.createInstance(LibraryTestSupport.app, type, core.bluetoothCentralManager.getPeripheral("00:11:22:33:44:%02X".format(next++)))!!, { it.connect() }, *characteristics)

    private val peripheral: BluetoothPeripheral
    val gatt: BluetoothGatt
    val writes = LinkedBlockingQueue<ByteArray>()

    init {
        TestingUtils.sIsProbablyRunningOnEmulator = false
        connect(device)
        val address = device.address!!
        peripheral = core.bluetoothCentralManager.getPeripheral(address)
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).bluetoothGatts.last()
        characteristics.groupBy({ it.first }, { it.second }).forEach { (service, chars) ->
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { chars.forEach { addCharacteristic(it) } })
        }
        val library = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = library.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = library.onServicesDiscovered(g, status)
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = library.onCharacteristicChanged(g, c, value)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = library.onCharacteristicRead(g, c, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: android.bluetooth.BluetoothGattDescriptor, status: Int) = library.onDescriptorWrite(g, d, status)
            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = library.onReadRemoteRssi(g, rssi, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = library.onMtuChanged(g, mtu, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                writes += c.value.copyOf()
                library.onCharacteristicWrite(g, c, status)
            }
        })
        shadowOf(gatt).notifyConnection(address)
        LibraryTestSupport.waitUntil { peripheral.services.isNotEmpty() }
    }

    fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }

    companion object {
        /** Each instance is a new peripheral, as the central outlives a test. */
        private var next = 0

        fun characteristic(uuid: UUID) = BluetoothGattCharacteristic(uuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
    }
}
