package gov.va.vamf.vavideoconnect.jobs

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import clinic.ClinicServer
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.jobs.App.await
import gov.va.vamf.vavideoconnect.jobs.App.click
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the host does in a call outside the call itself: the E911 form (A17) and the version notice (A18). */
@RunWith(RobolectricTestRunner::class)
class HostInCallTest {
    companion object {
        @JvmStatic @BeforeClass
        fun host() = StandIns.start()
    }

    @After
    fun close() = App.close()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theE911FormValidatesTheAddressAndFindsTheEmergencyContact() {
        val room = "vmr.e911@${StandIns.NODE_HOST}"
        StandIns.node.addRoom(room, "9191", "9292")
        val conference = App.staffJoin(room, "9191", "Dr. Host")
        click(conference.binding.callToolbar.moreControlBtn)
        click(App.dialog(conference, "HostControlsDialog").findViewById(R.id.e911Btn))
        val form = App.dialog(conference, "E911FormDialogFragment")
        form.findViewById<TextView>(R.id.e911_strt_num_input).text = "810"
        form.findViewById<TextView>(R.id.e911_strt_name_input).text = "Vermont Avenue NW"
        form.findViewById<TextView>(R.id.e911_city_input).text = "Washington"
        form.findViewById<AutoCompleteTextView>(R.id.e911_state_input).setText("DC", false)
        form.findViewById<TextView>(R.id.e911_zipcode_input).text = "20420"

        click(form.findViewById(R.id.e911_pre_validate_addr_btn))
        var result = App.dialog(conference, "E911ResultDialogFragment")
        assertEquals(conference.getString(R.string.e911_address_validated), result.text(R.id.e911_result_title))
        assertTrue(StandIns.clinic.validatedAddresses.any { it["houseNumber"] == "810" && it["zipCode"] == "20420" })
        click(result.findViewById(R.id.e911_result_close_btn))

        form.findViewById<TextView>(R.id.e911_callback_num_input).text = "2025550143"
        click(form.findViewById(R.id.e911_request_emergency_num_btn))
        result = App.dialog(conference, "E911ResultDialogFragment")
        assertEquals(conference.getString(R.string.e911_emergency_contact_found), result.text(R.id.e911_result_title))
        assertTrue(result.text(R.id.e911_result_message).filter { it.isDigit() }.contains("2027271000"))
    }

    @Test
    fun theHostIsWarnedOfAGuestWhoseAppLacksAFeature() {
        val room = "vmr.versions@${StandIns.NODE_HOST}"
        StandIns.node.addRoom(room, "6161", "6262")
        val conference = App.staffJoin(room, "6161", "Dr. Host")
        // A guest joins with an old version of the app, which registers its session as it joins.
        synchronized(StandIns.clinic) {
            val guest = StandIns.node.join(room, "Pat Guest", "6262")!!
            StandIns.clinic.conferences.getOrPut(room) { ClinicServer.Conference() }.guests[guest.uuid] =
                ClinicServer.Session(mapOf("appName" to "VVC_ANDROID", "appVersion" to "1.9.0", "conferencePin" to "6262"))
        }

        val notice = App.dialog(conference, "VersionAwarenessDialogFragment")
        await("the guest's row") {
            ArrayList<View>().also { notice.findViewsWithText(it, "Pat Guest", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
        }
        val missing = ArrayList<View>().also { notice.findViewsWithText(it, "Silent signal", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(1, missing.size)
    }
}
