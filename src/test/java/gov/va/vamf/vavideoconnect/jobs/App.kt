package gov.va.vamf.vavideoconnect.jobs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.data.db.SavedPeripheralDatabase
import gov.va.vamf.vavideoconnect.data.db.VmrHistoryDatabase
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.ClearCallService
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothManager
import gov.va.vamf.vavideoconnect.ui.launch.LaunchScreen
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration
import java.util.UUID

/**
 * Runs the app as the start does: the user grants what it asks for, the launcher opens, and each
 * activity the app starts is opened with the intent the app gave. A call gets what the device
 * gives it: a front and a back camera, and the app's services bound as Android binds them. A health
 * device nearby advertises its GATT services, and the app's BluetoothManager finds and connects it.
 */
object App {
    val app get() = RuntimeEnvironment.getApplication()
    private val opened = mutableListOf<ActivityController<*>>()
    private var devices = 0

    /** Lets the main looper and the app's threads run until [done] holds. */
    fun await(what: String, seconds: Long = 20, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Lets the main looper and the app's threads run for a while, as a user's pause does. */
    fun settle(millis: Long = 1000) {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The next activity the app starts. */
    fun started(): Intent {
        var next: Intent? = null
        await("a started activity") { shadowOf(app).nextStartedActivity.also { next = it } != null }
        return next!!
    }

    /** Opens the activity [intent] names, with that intent. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent)
        opened += controller
        return controller.setup().get()
    }

    /** The user has granted what the app asks for, and the process has started the manifest's providers. */
    fun grant() {
        StandIns.start()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS or PackageManager.GET_PROVIDERS)
        shadowOf(app).grantPermissions(*info.requestedPermissions)
        // Android creates the manifest's content providers as the process starts; Robolectric waits for their first use.
        info.providers?.forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }
    }

    /** The launcher, with [link] as its VIEW intent, up to the MainActivity it starts. */
    fun launch(link: String? = null): MainActivity {
        grant()
        val intent = Intent(app, LaunchScreen::class.java).apply {
            if (link == null) action = Intent.ACTION_MAIN else { action = Intent.ACTION_VIEW; data = Uri.parse(link) }
        }
        open<LaunchScreen>(intent)
        return open(started())
    }

    /** A link to a room on the conference host. */
    fun link(room: String, pin: String, vararg query: Pair<String, String>) =
        "https://${StandIns.NODE_HOST}/vvc-app/?conference=$room&pin=$pin" + query.joinToString("") { "&${it.first}=${it.second}" }

    /** A staff member logs in from the main screen's staff tab, up to the joined call. */
    fun staffJoin(room: String, pin: String, name: String): ConferenceActivity {
        val main = launch()
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<TextView>(R.id.room_input).text = room
        main.findViewById<TextView>(R.id.pin_input).text = pin
        main.findViewById<TextView>(R.id.name_input).text = name
        click(main.findViewById(R.id.connect_btn))
        return call(started())
    }

    /** The call the app starts with [intent], once joined (unless [joined] is false). */
    fun call(intent: Intent, joined: Boolean = true): ConferenceActivity {
        val cameras = app.getSystemService(CameraManager::class.java)
        if (cameras.cameraIdList.isEmpty()) listOf(Camera.CameraInfo.CAMERA_FACING_FRONT to CameraCharacteristics.LENS_FACING_FRONT,
            Camera.CameraInfo.CAMERA_FACING_BACK to CameraCharacteristics.LENS_FACING_BACK).forEachIndexed { id, (facing, lens) ->
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { this.facing = facing })
            shadowOf(cameras).addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, lens)
            })
        }
        listOf(CallService::class.java, ClearCallService::class.java).forEach { type ->
            val service = Robolectric.buildService(type).create().get()
            val bind = Intent(app, type)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, type), service.onBind(bind))
        }
        val conference = open<ConferenceActivity>(intent)
        if (joined) await("the call") { CallService.isConnected && conference.vm.myUUID != null }
        return conference
    }

    /** A primary service (a short or a full UUID) with one characteristic and its client configuration. */
    fun gattService(service: String, characteristic: String, properties: Int): BluetoothGattService {
        fun uuid(id: String) = UUID.fromString(if (id.length > 4) id else "0000$id-0000-1000-8000-00805f9b34fb")
        return BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid(characteristic), properties, BluetoothGattCharacteristic.PERMISSION_READ)
                .apply { addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)) })
        }
    }

    /** The device [name] advertises [services]; the scan of [manager] reports it, and the app connects. */
    fun device(manager: BluetoothManager, name: String, vararg services: BluetoothGattService): BluetoothGatt {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:09:1F:8A:21:%02X".format(++devices % 256))
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            services.forEach { shadowOf(gatt).addDiscoverableService(it); shadowOf(gatt).allowCharacteristicNotification(it.characteristics.single()) }
        }
        manager.leScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0L))
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(device).bluetoothGatts.single()
    }

    /** The device sends [bytes] on [service]'s characteristic, handed on as BluetoothGatt hands a notification. */
    fun BluetoothGatt.send(service: BluetoothGattService, vararg bytes: Int) {
        val characteristic = service.characteristics.single().apply { value = ByteArray(bytes.size) { bytes[it].toByte() } }
        shadowOf(this).gattCallback.onCharacteristicChanged(this, characteristic, characteristic.value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The dialog [activity] shows under [tag], once shown. */
    fun dialog(activity: FragmentActivity, tag: String): View {
        await(tag) { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    fun click(view: View) {
        assertTrue("${view.javaClass.simpleName} can't be clicked", view.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Closes what the test opened, as the user leaving the app does (this ends a call). Robolectric keeps
     * one process for all tests, so what the app stored in its process-wide databases goes too.
     */
    fun close() {
        opened.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        shadowOf(Looper.getMainLooper()).idle()
        Thread { VmrHistoryDatabase.getDatabase(app).clearAllTables(); SavedPeripheralDatabase.getDatabase(app).clearAllTables() }
            .apply { start(); join() }
    }
}
