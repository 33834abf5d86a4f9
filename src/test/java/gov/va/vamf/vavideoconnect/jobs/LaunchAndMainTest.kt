/*
 * Exercises the app's start under Robolectric: the main screen's two tabs, visit links (short,
 * moved and cancelled), the version offer from the loaded configuration, and the crisis line. Each
 * test configures rooms and appointments on the shared StandIns.clinic, launches with or without a
 * link through App.launch, and then checks views, fragments, dialogs and the activity the launch
 * started (App.started()). Because the clinic lives for the whole class, each test uses its own
 * room and appointment ids and puts back anything it changes.
 */
package gov.va.vamf.vavideoconnect.jobs

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import clinic.ClinicServer
import com.google.android.material.tabs.TabLayout
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.jobs.App.await
import gov.va.vamf.vavideoconnect.jobs.App.click
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.AppointmentVMRStatus
import gov.va.vamf.vavideoconnect.ui.patient.PatientWelcomeFragment
import gov.va.vamf.vavideoconnect.ui.setup.PatientEntryActivity
import gov.va.vamf.vavideoconnect.ui.setup.VMRChangedFragment
import gov.va.vamf.vavideoconnect.ui.vastaff.StaffLoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** The launcher, links and the main screen (A1, A2, A5, A22, A23, A24). */
@RunWith(RobolectricTestRunner::class)
class LaunchAndMainTest {
    /**
     * StandIns.start() runs once before any test in the class, so rooms and appointments added by
     * one test are still there for the next.
     */
    companion object {
        @JvmStatic @BeforeClass
        fun host() = StandIns.start()
    }

    /**
     * This is a getter, so each access reads StandIns.clinic afresh instead of keeping a copy made
     * when the test object was built.
     */
    private val clinic get() = StandIns.clinic

    private fun FragmentActivity.dialog(tag: String) = App.dialog(this, tag)

    /**
     * JUnit runs this after every test, whether it passed or failed, so the next launch starts
     * without the previous test's screens.
     */
    @After
    fun close() = App.close()

    /**
     * Returns the fragment now held by the container with this id, or null if the container holds
     * none.
     */
    private fun FragmentActivity.frame(id: Int) = supportFragmentManager.findFragmentById(id)

    @Test
    fun theLauncherOpensTheMainScreenAndItsTwoTabs() {
        val main = App.launch()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(2, tabs.tabCount)
        assertTrue(main.frame(R.id.fragmentFrame) is PatientWelcomeFragment)
        tabs.getTabAt(1)!!.select()
        // Selecting a tab only queues the fragment change on the main looper; without idling it,
        // the check below would still see the old fragment.
        shadowOf(main.mainLooper).idle()
        assertTrue(main.frame(R.id.fragmentFrame) is StaffLoginFragment)
        tabs.getTabAt(0)!!.select()
        shadowOf(main.mainLooper).idle()
        assertTrue(main.frame(R.id.fragmentFrame) is PatientWelcomeFragment)
    }

    @Test
    fun aLinkHasItsRoomLookedUpAndOpensThePatientEntry() {
        val room = "vvc.link@${StandIns.NODE_HOST}"
        // The link below carries the second pin, 2222, and the patient entry receives that same
        // pin.
        clinic.addRoom(room, "1111", "2222")
        clinic.scheduleAppointment("appt-link", room, Instant.now().plusSeconds(3600))
        // The clinic sends a short link, which the app resolves to the visit's link.
        clinic.addShortLink("link-code", App.link(room, "2222", "aid" to "appt-link"))
        // The code after /go/ is looked up on the clinic, and the launch intent gets the visit's
        // status under the launch_vmr_status key.
        val main = App.launch("https://veteran.apps.va.gov/go/link-code")
        assertEquals(AppointmentVMRStatus.VALID, main.intent.extras!!.get(main.getString(R.string.launch_vmr_status)))
        // App.started() gives the activity this launch went on to start, which must be the patient
        // entry carrying the link's room and pin.
        val entry = App.started()
        assertEquals(PatientEntryActivity::class.java.name, entry.component!!.className)
        assertEquals(room, entry.getStringExtra(main.getString(R.string.uri_conference)))
        assertEquals("2222", entry.getStringExtra(main.getString(R.string.uri_pin)))

        // A code the clinic doesn't know is an expired link.
        App.dialog(App.launch("https://veteran.apps.va.gov/go/unknown-code"), "ShortLinkExpiredDialog")
    }

    @Test
    fun aMovedRoomFillsTheStaffLoginWithTheNewRoom() {
        val room = "vvc.old@${StandIns.NODE_HOST}"
        val moved = "vvc.new@${StandIns.NODE_HOST}"
        clinic.addRoom(room, "3131", "3232")
        clinic.addRoom(moved, "4141", "4242")
        clinic.scheduleAppointment("appt-moved", room, Instant.now().plusSeconds(3600))
        clinic.moveAppointment("appt-moved", moved)
        // This is a host link for the old room with that room's first pin, 3131. Because the
        // appointment moved, the staff tab (index 1) must show the new room and its first pin,
        // 4141.
        val main = App.launch(App.link(room, "3131", "aid" to "appt-moved", "name" to "Dr.Host", "userType" to "host"))
        assertTrue(main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.isSelected)
        assertEquals(moved, main.findViewById<TextView>(R.id.room_input).text.toString())
        assertEquals("4141", main.findViewById<TextView>(R.id.pin_input).text.toString())
        assertEquals("Dr.Host", main.findViewById<TextView>(R.id.name_input).text.toString())
    }

    @Test
    fun aCancelledRoomShowsTheNoticeUntilClosed() {
        val room = "vvc.cancelled@${StandIns.NODE_HOST}"
        clinic.addRoom(room, "5151", "5252")
        clinic.scheduleAppointment("appt-cancelled", room, Instant.now().plusSeconds(3600))
        clinic.cancelAppointment("appt-cancelled")
        val main = App.launch(App.link(room, "5252", "aid" to "appt-cancelled"))
        // A cancelled appointment puts VMRChangedFragment in the clearVMRHistoryFrame container.
        assertTrue(main.frame(R.id.clearVMRHistoryFrame) is VMRChangedFragment)
        assertEquals(room, main.findViewById<TextView>(R.id.conference_changed_name).text.toString())
        // The room shown is the link's own, which was cancelled, not a new one.
        assertFalse(main.findViewById<TextView>(R.id.conference_changed_label).text.contains("moved"))
        assertEquals(main.getString(R.string.conference_cancelled_notice), main.findViewById<TextView>(R.id.change_notice).text.toString())
        // The tabs stay hidden while the notice is up, and closing it brings them back with the
        // patient tab showing.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.tabLayout).visibility)
        click(main.findViewById(R.id.close_btn))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tabLayout).visibility)
        assertTrue(main.frame(R.id.fragmentFrame) is PatientWelcomeFragment)
    }

    @Test
    fun theConfigurationLoadedAtStartOffersTheNewVersion() {
        val consul = clinic.config.getValue(ClinicServer.CONSUL_VALUES)
        // Only the exact "AvailableVersion":"1.12.11" text is replaced, so the clinic now offers
        // 1.13.0.
        clinic.config[ClinicServer.CONSUL_VALUES] = consul.replace("\"AvailableVersion\":\"1.12.11\"", "\"AvailableVersion\":\"1.13.0\"")
        try {
            val main = App.launch()
            // The first start asks to confirm the install; once the configuration has loaded, OK lets it decide.
            val installed = main.dialog("DownloadConfirmation")
            // The first dialog is the install confirmation, not the version notice, so its title
            // mentions no available version.
            assertFalse(installed.findViewById<TextView>(R.id.title).text.contains("available"))
            // This polls until the configuration service holds an available version. Clicking OK
            // sooner would let the app decide before it knows of 1.13.0.
            await("the configuration") { !main.configService.versionAwareness.availableVersion.isNullOrEmpty() }
            click(installed.findViewById(R.id.btnPositive))
            val notice = main.dialog("VersionAwareness")
            assertEquals("A new version is available.", notice.findViewById<TextView>(R.id.title).text.toString())
            // The button that opens the store says so; the other one closes the notice.
            assertTrue(notice.findViewById<TextView>(R.id.btnNegative).text.contains("store"))
            assertFalse(notice.findViewById<TextView>(R.id.btnPositive).text.contains("Update"))
            click(notice.findViewById(R.id.btnNegative))
            val store = App.started()
            assertEquals("market://details?id=gov.va.vamf.vavideoconnect", store.dataString)
        } finally {
            // The configuration is put back even when an assertion above fails, because later
            // tests share this clinic.
            clinic.config[ClinicServer.CONSUL_VALUES] = consul
        }
    }

    @Test
    fun theCrisisLineOpensAndDials911WithEachStepReported() {
        // This clears traces left by earlier tests on the shared clinic, so only this test's
        // events can satisfy the wait below.
        clinic.pulseTraces.clear()
        val main = App.launch()
        click(main.findViewById(R.id.crisisLineBtn))
        val crisis = main.dialog("VeteranCrisisLineDialog")
        // single() fails unless exactly one view in the dialog carries the 911 label.
        val button = ArrayList<View>().also { crisis.findViewsWithText(it, main.getString(R.string.crisis_line_911), View.FIND_VIEWS_WITH_TEXT) }.single()
        click(button)
        val dial = App.started()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:911", dial.dataString)
        // Both steps reach the metrics service.
        val events = listOf(main.getString(R.string.pulse_event_crisis_line_opened), main.getString(R.string.pulse_event_911_pressed))
        // The events arrive asynchronously, so this polls for them. containsAll ignores their
        // order and any other events sent.
        await("the metrics events") { clinic.pulseTraces.map { it["name"] }.containsAll(events) }
    }
}
