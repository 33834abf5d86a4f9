package gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.appcompat.view.ContextThemeWrapper
import com.dorsazo.ekoconnect.EkoConnect
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.library.di.DaggerEkoSdkComponent
import com.dorsazo.library.di.EkoSdkComponent
import com.dorsazo.library.utils.TestingUtils
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.FragmentBluetoothPreviewBinding
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothManager
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.DeviceEvents
import java.time.Duration
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The stethoscope found by BluetoothManager's Eko scan (the library's mock devices) streams into
 * the preview's graph while it is connected, and the graph is cleared when it disconnects.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StethoscopeStreamTest.App::class)
class StethoscopeStreamTest {
    /** The device library's graph, served from the application as the app's component serves it. */
    class App : Application(), GeneratedComponentManager<Any> {
        private val component by lazy {
            object : EkoSdkComponent by DaggerEkoSdkComponent.builder().application(this).build(), GeneratedComponent {}
        }
        override fun generatedComponent(): Any = component
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test
    fun streamsIntoTheGraphWhileConnected() {
        AndroidKeyStoreStandIn.install()
        TestingUtils.sIsProbablyRunningOnEmulator = true
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        val eko = runBlocking(Dispatchers.IO) { EkoConnect.getInstance(app) }

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val preview = FragmentBluetoothPreviewBinding.inflate(
            LayoutInflater.from(ContextThemeWrapper(activity, R.style.Theme_VAVideoConnect_NoActionBar)))
        val stethoscope = Stethoscope("eko")
        stethoscope.delegate = StethoscopeController(preview.root, activity, eko)
        val manager = BluetoothManager(app, eko)
        manager.delegate = object : DeviceEvents {
            override fun shouldConnectToDevice(bluetoothDevice: BluetoothDevice) = false
            override fun deviceConnected(bluetoothGatt: BluetoothGatt) {}
            override fun deviceDisconnected(bluetoothGatt: BluetoothGatt) {}
            override fun batteryRead(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {}
            override fun dataChanged(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {}
            override fun ekoConnected(device: ECDevice) {
                stethoscope.connected = true
                stethoscope.connectionUpdated()
            }
            override fun ekoDisconnected(device: ECDevice) {
                stethoscope.connected = false
                stethoscope.connectionUpdated()
            }
        }

        manager.startScanning(activity)
        waitFor { preview.ecGraphPlayer.totalTimeProcessed() > 0 }

        manager.disconnectFromEko()
        waitFor { !stethoscope.connected && preview.ecGraphPlayer.totalTimeProcessed() == 0.0 }
        manager.stopScanning()
    }
}
