/*
 * Drives a joined host call through its media paths and checks both what the screen shows and what
 * leaves through the peer connection's senders. Each test joins as host with the inherited join,
 * then acts through the node (a guest presenting) or through the activity's own views, and polls
 * with waitFor before asserting. The GPU test swaps GLUtils.texImage2D for Uploads, whose shared
 * frames list collects every bitmap handed over, so it must be cleared before the frame under
 * inspection. The stethoscope test sets a process-wide device-library flag and sets it back to
 * null at its end.
 */
package gov.va.vamf.vavideoconnect.call

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.graphics.Bitmap
import android.hardware.Camera
import android.opengl.GLUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorsazo.library.utils.TestingUtils
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.jobs.App
import gov.va.vamf.vavideoconnect.jobs.App.send
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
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
        // The slide is a 64×48 bitmap compressed to JPEG at quality 90; only its bytes reach
        // present, so its pixels play no part in the assertions.
        val slide = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        node.present(guest, slide.toByteArray())

        val stop = activity.binding.stopShareBtn
        // The stop button turning visible marks the presentation's arrival; exactly one child in
        // the presentation layout is then the shown slide.
        waitFor { stop.visibility == View.VISIBLE }
        assertEquals(1, activity.binding.presentationViewLayout.childCount)

        // Stopping must clear the room's presenter and the guest's presenting flag, and the button
        // goes INVISIBLE rather than GONE.
        stop.performClick()
        waitFor { room.presenter == null && stop.visibility == View.INVISIBLE }
        assertFalse(guest.presenting)
        assertEquals(0, activity.binding.presentationViewLayout.childCount)
    }

    @Test
    fun micAndVideoMutedAndCameraSwitched() {
        val activity = join(HOST_PIN, "Dr. Host")
        val toolbar = activity.binding.callToolbar
        // Each toggle is clicked once before any check, so each assertion below sees a single
        // flip.
        toolbar.toggleMicBtn.performClick()
        toolbar.toggleVideoBtn.performClick()
        toolbar.toggleCameraBtn.performClick()

        // Tracks are read in sender order; the expected list pins audio before video, both
        // disabled after the mute clicks.
        val sent = activity.callService!!.peerConnection!!.senders.mapNotNull { it.track() }
        assertEquals(listOf("audio" to false, "video" to false), sent.map { it.kind() to it.enabled() })
        assertEquals(R.drawable.ic_baseline_mic_off_24, toolbar.toggleMicBtn.tag)
        assertEquals(R.drawable.ic_baseline_videocam_off_24, toolbar.toggleVideoBtn.tag)
        // App.call registers camera id 0 as front and id 1 as back, so 1 means the switch opened
        // the back camera and the button now offers the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertEquals(app.getString(R.string.switch_to_front_camera), toolbar.toggleCameraBtn.contentDescription)

        // With the captions button shown, all seven buttons lie on the screen.
        waitFor { toolbar.toggleCCBtn.visibility == View.VISIBLE && toolbar.toggleCCBtn.width > 0 }
        // Every child of the toolbar's root must lie within the activity root's bounds, so none of
        // the seven is clipped off screen.
        val bar = toolbar.root as ViewGroup
        assertEquals(7, bar.childCount)
        (0 until bar.childCount).forEach { assertTrue(activity.binding.root.bounds().contains(bar.getChildAt(it).bounds())) }

        // While the reconnecting banner shows, a tap at the right end of its Dismiss button dismisses it; the self view stays.
        activity.reconnecting()
        val dismiss = activity.binding.reconnNotificationLayout.closeBtn
        waitFor { dismiss.isShown && dismiss.width > 0 }
        // The tap lands 8 px left of the right edge and 16 px below the top. Sending DOWN then UP
        // through the decor view lets normal dispatch pick the receiver, unlike performClick on
        // the button itself.
        val at = dismiss.bounds().run { floatArrayOf(right - 8f, top + 16f) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0))
        // Dismissing must clear vm.reconnecting without hiding the self view.
        waitFor { !activity.vm.reconnecting }
        assertFalse(activity.vm.selfViewHidden)
    }

    /** The frames the app hands the GPU: the engine stand-in has none, so what it converts comes back black. */
    @Implements(GLUtils::class)
    class Uploads {
        companion object {
            /**
             * Lives in the companion so the static shadow method can reach it; it keeps every
             * upload until a test clears it.
             */
            val frames = mutableListOf<Bitmap>()

            @Implementation @JvmStatic
            fun texImage2D(target: Int, level: Int, bitmap: Bitmap, border: Int) {
                // A copy is stored, so later reads see the pixels as uploaded, whatever happens to
                // the passed bitmap afterwards.
                frames += bitmap.copy(Bitmap.Config.ARGB_8888, false)
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [Uploads::class])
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
        // A YUV 4:2:0 buffer holds width×height luma bytes plus half as many chroma bytes: a
        // 640×480 preview needs 460800 bytes. Every byte 0x80 gives mid grey.
        val grey = ByteArray(size.width * size.height * 3 / 2) { 0x80.toByte() }
        shadowOf(camera).invokePreviewCallback(grey)
        // single() demands exactly one outgoing frame so far, with the preview's size and a first
        // luma of 0x80.
        assertEquals(Triple(size.width, size.height, 0x80.toByte()), outgoing.single())

        // A blood pressure monitor is found, connected and sends a reading.
        val measurement = App.gattService("1810", "2a35", PROPERTY_INDICATE)
        // The monitor also advertises a battery service; the peripheral stack turning visible
        // shows the call has picked the device up.
        val gatt = App.device(activity.bluetoothManager, "A&D_UA-651BLE", measurement, App.gattService("180f", "2a19", PROPERTY_READ))
        val stack = activity.binding.peripheralStackInclude.peripheralStack
        waitFor { stack.visibility == View.VISIBLE }
        // A flags byte, then 16-bit little-endian values with the low byte first, so systolic 120
        // and diastolic 80 show as 120/80.
        gatt.send(measurement, 0x04, 120, 0, 80, 0, 93, 0, 70, 0)
        // The stack must also be laid out (width above zero) before the next frame can draw it.
        waitFor { stack.findViewById<TextView>(R.id.blood_pressure_value).text.toString() == "120/80" && stack.width > 0 }

        // The next frame is drawn with the readings over the camera's grey before the GPU takes it, and goes out at its size.
        Uploads.frames.clear()
        // frames was just cleared, so single() below sees only this frame's upload.
        shadowOf(camera).invokePreviewCallback(grey)
        assertEquals(size.width to size.height, outgoing.last().first to outgoing.last().second)
        val drawn = Uploads.frames.single().run { IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) } }
        // Pixel 0 keeps the camera's opaque grey, while some other pixel differs where the
        // readings were drawn.
        assertEquals(0xff808080.toInt(), drawn[0])
        assertTrue(drawn.any { it != drawn[0] })
    }

    @Test
    fun stethoscopeStreamStartedAndItsLinkSentInTheChat() {
        // The device library's mock stethoscope stands for the device.
        TestingUtils.sIsProbablyRunningOnEmulator = true
        // Bluetooth is set on before joining, so the state is in place when the call's screen is
        // built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        val activity = join(HOST_PIN, "Dr. Host")
        val stethoscope = activity.binding.stethoscopeView
        waitFor { stethoscope.visibility == View.VISIBLE && stethoscope.isEnabled }

        val cloud = StandIns.cloud
        // Stream keys present before the click are recorded so the new stream can be told apart
        // from any left in the shared cloud by earlier tests.
        val earlier = cloud.streams.keys.toSet()
        stethoscope.performClick()
        waitFor { cloud.streams.values.any { it.open && it.uuid !in earlier } }
        // The expected link is the cloud's base URL, streams/, and the new stream's uuid.
        val link = "${cloud.baseUrl}streams/${cloud.streams.values.single { it.uuid !in earlier }.uuid}"
        waitFor { activity.vm.chatMessages.any { it.sender == "You" && it.message == link } }
        // The link must reach both the local chat, as sent by You, and the room's messages as a
        // payload.
        assertTrue(room.messages.any { it["payload"] == link })
        // The flag is process-wide, so it is cleared for the tests that follow.
        TestingUtils.sIsProbablyRunningOnEmulator = null
    }
}
