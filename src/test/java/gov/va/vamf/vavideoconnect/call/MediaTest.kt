package gov.va.vamf.vavideoconnect.call

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.graphics.Bitmap
import android.hardware.Camera
import android.view.View
import android.widget.TextView
import com.dorsazo.library.utils.TestingUtils
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/** What the call shows and sends: presentations, the local camera and microphone, device readings and the stethoscope. */
@RunWith(RobolectricTestRunner::class)
class MediaTest : CallTest() {

    @Test
    fun presentationShownAndStopped() {
        val activity = join(HOST_PIN, "Dr. Host")
        val guest = node.join(alias, "Pat Doe", GUEST_PIN)!!
        val slide = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        node.present(guest, slide.toByteArray())

        val stop = activity.binding.stopShareBtn
        waitFor { stop.visibility == View.VISIBLE }
        assertEquals(1, activity.binding.presentationViewLayout.childCount)

        stop.performClick()
        waitFor { room.presenter == null && stop.visibility == View.INVISIBLE }
        assertFalse(guest.presenting)
        assertEquals(0, activity.binding.presentationViewLayout.childCount)
    }

    @Test
    fun micAndVideoMutedAndCameraSwitched() {
        val activity = join(HOST_PIN, "Dr. Host")
        val toolbar = activity.binding.callToolbar
        toolbar.toggleMicBtn.performClick()
        toolbar.toggleVideoBtn.performClick()
        toolbar.toggleCameraBtn.performClick()

        val sent = activity.callService!!.peerConnection!!.senders.mapNotNull { it.track() }
        assertEquals(listOf("audio" to false, "video" to false), sent.map { it.kind() to it.enabled() })
        assertEquals(R.drawable.ic_baseline_mic_off_24, toolbar.toggleMicBtn.tag)
        assertEquals(R.drawable.ic_baseline_videocam_off_24, toolbar.toggleVideoBtn.tag)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertEquals(app.getString(R.string.switch_to_front_camera), toolbar.toggleCameraBtn.contentDescription)
    }

    @Test
    fun deviceReadingDrawnIntoTheOutgoingVideo() {
        val activity = join(HOST_PIN, "Dr. Host")
        // Each frame that goes out: its size and its first luma sample.
        val outgoing = mutableListOf<Triple<Int, Int, Byte>>()
        (activity.callService!!.peerConnection!!.senders.firstNotNullOf { it.track() as? VideoTrack })
            .addSink(VideoSink { frame -> frame.buffer.toI420().run { outgoing += Triple(width, height, dataY.get(0)) } })
        // Robolectric's camera hands a preview frame only to the Camera the call's capturer opened.
        val camera = CallService::class.java.getDeclaredField("videoCapturer").run { isAccessible = true; get(activity.callService) }
            .let { capturer -> capturer.javaClass.getDeclaredField("camera").run { isAccessible = true; get(capturer) as Camera } }
        val size = camera.parameters.previewSize
        val grey = ByteArray(size.width * size.height * 3 / 2) { 0x80.toByte() }
        shadowOf(camera).invokePreviewCallback(grey)
        assertEquals(Triple(size.width, size.height, 0x80.toByte()), outgoing.single())

        // A blood pressure monitor is found, connected and sends a reading.
        val measurement = service("1810", "2a35", BluetoothGattCharacteristic.PROPERTY_INDICATE)
        val battery = service("180f", "2a19", BluetoothGattCharacteristic.PROPERTY_READ)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:09:1F:8A:21:5C")
        shadowOf(device).setName("A&D_UA-651BLE")
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(measurement)
            shadowOf(gatt).addDiscoverableService(battery)
            shadowOf(gatt).allowCharacteristicNotification(measurement.characteristics.single())
        }
        activity.bluetoothManager.leScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0L))
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        val gatt = shadowOf(device).bluetoothGatts.single()
        val stack = activity.binding.peripheralStackInclude.peripheralStack
        waitFor { stack.visibility == View.VISIBLE }
        val reading = measurement.characteristics.single().apply { value = byteArrayOf(0x04, 120, 0, 80, 0, 93, 0, 70, 0) }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, reading, reading.value)
        waitFor { stack.findViewById<TextView>(R.id.blood_pressure_value).text.toString() == "120/80" && stack.width > 0 }

        // The next frame goes out with the readings drawn over it (the engine stand-in has no GPU,
        // so the overlaid frame comes back black rather than with the drawing).
        shadowOf(camera).invokePreviewCallback(grey)
        val (width, height, luma) = outgoing.last()
        assertEquals(size.width to size.height, width to height)
        assertNotEquals(0x80.toByte(), luma)
    }

    @Test
    fun stethoscopeStreamStartedAndItsLinkSentInTheChat() {
        // The device library's mock stethoscope stands for the device.
        TestingUtils.sIsProbablyRunningOnEmulator = true
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        val activity = join(HOST_PIN, "Dr. Host")
        val stethoscope = activity.binding.stethoscopeView
        waitFor { stethoscope.visibility == View.VISIBLE && stethoscope.isEnabled }

        val cloud = StandIns.cloud
        val earlier = cloud.streams.keys.toSet()
        stethoscope.performClick()
        waitFor { cloud.streams.values.any { it.open && it.uuid !in earlier } }
        val link = "${cloud.baseUrl}streams/${cloud.streams.values.single { it.uuid !in earlier }.uuid}"
        waitFor { activity.vm.chatMessages.any { it.sender == "You" && it.message == link } }
        assertTrue(room.messages.any { it["payload"] == link })
        TestingUtils.sIsProbablyRunningOnEmulator = null
    }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    private fun service(service: String, characteristic: String, properties: Int) =
        BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid(characteristic), properties, BluetoothGattCharacteristic.PERMISSION_READ)
                .apply { addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)) })
        }
}
