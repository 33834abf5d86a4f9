package gov.va.vamf.vavideoconnect.call

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.ClearCallService
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity
import gov.va.vamf.vavideoconnect.utils.ConnectService
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * A call as the app makes one, with the stand-ins of the conference node, the clinic and the
 * stethoscope cloud running: the intent ConnectService builds (from the staff login, or from the
 * patient entry with the patient's address) starts ConferenceActivity, which binds the real
 * CallService and ClearCallService. The device has a front and a back camera, and the user has
 * granted what the app asks for. Each test has a room of its own on the node; the other side of the
 * call joins it through the node's client API.
 */
abstract class CallTest {
    companion object {
        const val HOST_PIN = "1234"
        const val GUEST_PIN = "5678"
        /** The address a patient gives on the patient entry screen. */
        val PATIENT = PatientInfo("810", "Vermont Avenue NW", null, "Washington", "DC", "20420", "USA")
        private var rooms = 0

        @JvmStatic @BeforeClass
        fun hosts() = StandIns.start()
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val node get() = StandIns.node
    val clinic get() = StandIns.clinic
    val alias = "vmr.call${++rooms}@${StandIns.NODE_HOST}"
    val room get() = node.room(alias)!!
    private var call: ActivityController<ConferenceActivity>? = null
    val activity: ConferenceActivity get() = call!!.get()

    @Before
    fun device() {
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested)
        val cameras = app.getSystemService(CameraManager::class.java)
        listOf(Camera.CameraInfo.CAMERA_FACING_FRONT to CameraCharacteristics.LENS_FACING_FRONT,
            Camera.CameraInfo.CAMERA_FACING_BACK to CameraCharacteristics.LENS_FACING_BACK).forEachIndexed { id, (facing, lens) ->
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { this.facing = facing })
            shadowOf(cameras).addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, lens)
            })
        }
        node.addRoom(alias, HOST_PIN, GUEST_PIN)
    }

    /** The system destroys the call's activity, finished or not. */
    @After
    fun leave() {
        call?.takeUnless { activity.isDestroyed }?.pause()?.stop()?.destroy()
    }

    /**
     * Starts the call: a staff member from the login (saved to the room history), or with
     * [patient] a patient from the patient entry. Returns once the app has joined (or [joined] is false).
     */
    fun join(pin: String, name: String, patient: PatientInfo? = null, joined: Boolean = true): ConferenceActivity {
        val login = Robolectric.buildActivity(Activity::class.java).setup().get()
        if (patient == null) ConnectService.connect(login, alias, pin, name, null, true)
        else ConnectService.connect(login, alias, pin, name, null, patient)
        return start(shadowOf(login).nextStartedActivity, joined)
    }

    /** Starts ConferenceActivity with [intent], as the system does, binding it to new services. */
    fun start(intent: Intent, joined: Boolean = true): ConferenceActivity {
        bind(Robolectric.buildService(CallService::class.java).create().get())
        bind(Robolectric.buildService(ClearCallService::class.java).create().get())
        call = Robolectric.buildActivity(ConferenceActivity::class.java, intent).setup()
        if (joined) waitFor { CallService.isConnected && activity.vm.myUUID != null }
        return activity
    }

    /** What bindService hands the activity for this service: the real instance's binder. */
    private fun bind(service: Service) {
        val intent = Intent(app, service.javaClass)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, service.javaClass), service.onBind(intent))
    }

    /** Runs the main looper (and its clock) until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The dialog the activity shows under [tag], once it is shown. */
    fun dialog(tag: String): DialogFragment {
        waitFor { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    fun DialogFragment.click(id: Int) = requireDialog().findViewById<View>(id).performClick()

    fun DialogFragment.type(id: Int, text: String) = requireDialog().findViewById<EditText>(id).setText(text)

    /** Every text the dialog shows. */
    fun DialogFragment.texts(): List<String> = texts(requireDialog().window!!.decorView)

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Where the view lies in its window, whether drawn or not. */
    fun View.bounds() = IntArray(2).also { getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + width, it[1] + height) }

    /** The participant list's row that names [name]. */
    fun row(name: String): View {
        val list = activity.binding.participantsList
        fun find() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.participantName)?.text?.toString() == name }
        waitFor { find() != null }
        return find()!!
    }
}
