package gov.va.vamf.vavideoconnect.call

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.jobs.App
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity
import gov.va.vamf.vavideoconnect.utils.ConnectService
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A call as the app makes one, with the stand-ins of the conference node, the clinic and the
 * stethoscope cloud running: the intent ConnectService builds (from the staff login, or from the
 * patient entry with the patient's address) starts ConferenceActivity, which binds the real
 * CallService and ClearCallService, on a device as App gives it. Each test has a room of its own on
 * the node; the other side of the call joins it through the node's client API.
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

    val app: Application = App.app
    val node get() = StandIns.node
    val clinic get() = StandIns.clinic
    val alias = "vmr.call${++rooms}@${StandIns.NODE_HOST}"
    val room get() = node.room(alias)!!
    lateinit var activity: ConferenceActivity

    @Before
    fun device() {
        App.grant()
        node.addRoom(alias, HOST_PIN, GUEST_PIN)
    }

    /** The system destroys the call's activity, finished or not. */
    @After
    fun leave() = App.close()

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
    fun start(intent: Intent, joined: Boolean = true) = App.call(intent, joined).also { activity = it }

    fun waitFor(done: () -> Boolean) = App.await("the call", done = done)

    /** The dialog the activity shows under [tag], once it is shown. */
    fun dialog(tag: String) = App.dialog(activity, tag).let { activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment }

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
