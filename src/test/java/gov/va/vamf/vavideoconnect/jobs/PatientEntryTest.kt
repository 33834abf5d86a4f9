/*
 * Drives the patient entry screen that a visit link opens. The entry helper adds a room, schedules
 * its appointment an hour ahead, launches a link carrying the room's second pin and opens the
 * activity that launch started. The main test fills in a name, picks an address from the
 * asynchronous search, types a ZIP+4, checks the layout and scrolling, and then checks what
 * ConferenceActivity receives. The second test checks that a blank name is refused.
 */
package gov.va.vamf.vavideoconnect.jobs

import android.graphics.Rect
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.jobs.App.await
import gov.va.vamf.vavideoconnect.jobs.App.click
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchResults
import gov.va.vamf.vavideoconnect.ui.setup.PatientEntryActivity
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** A patient opens a visit link and enters a name and an address (A3). */
@RunWith(RobolectricTestRunner::class)
class PatientEntryTest {
    companion object {
        @JvmStatic @BeforeClass
        fun host() = StandIns.start()
    }

    @After
    fun close() = App.close()

    /** The patient entry the app opens for a link to a scheduled visit. */
    private fun entry(room: String): PatientEntryActivity {
        StandIns.clinic.addRoom(room, "7171", "7272")
        // The appointment id is built from the room, so each room name gets its own appointment on
        // the shared clinic.
        StandIns.clinic.scheduleAppointment("appt-$room", room, Instant.now().plusSeconds(3600))
        App.launch(App.link(room, "7272", "aid" to "appt-$room"))
        // App.open turns the started intent into the running PatientEntryActivity.
        return App.open(App.started())
    }

    @Test
    fun aPatientEntersANameAndAnAddressFromTheSearchAndJoins() {
        val room = "vvc.patient@${StandIns.NODE_HOST}"
        val entry = entry(room)
        fun at(id: Int) = entry.findViewById<View>(id)
        // Before an address is chosen, the use agreement, Connect and Back lie right under the location search.
        assertEquals(at(R.id.find_location).bottom, at(R.id.use_agreement_layout).top)
        entry.findViewById<TextView>(R.id.name_input).text = "Pat Veteran"
        val search = entry.findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView)
        search.requestFocus()
        // Only a partial street is typed, so the full address must come from the search results.
        search.setText("810 Verm")
        // This scans every adapter item for the exact freeform address and gives its index, or -1
        // if the item is not there yet.
        fun result() = (0 until search.adapter.count).map { search.adapter.getItem(it) as FuzzySearchResults }
            .indexOfFirst { it.address?.freeformAddress == "810 Vermont Avenue NW, Washington, DC 20420" }
        // The results arrive asynchronously, so this polls until the wanted address is in the
        // list.
        await("the address search") { result() >= 0 }
        // The patient picks the address from the list under the search.
        search.showDropDown()
        shadowOf(entry.mainLooper).idle()
        search.listSelection = result()
        shadowOf(entry.mainLooper).idle()
        // This completes the search with the item at listSelection, the same way a tap on the
        // drop-down row would.
        search.performCompletion()
        shadowOf(entry.mainLooper).idle()
        // The address block shows between them.
        val block = at(R.id.location_input)
        // The address block now has height and sits exactly between the search and the use
        // agreement, which touched before an address was picked.
        assertTrue(block.height > 0 && block.top == at(R.id.find_location).bottom && at(R.id.use_agreement_layout).top == block.bottom)

        // The patient adds the ZIP+4; the field's mask writes the dash.
        val zip = entry.findViewById<TextView>(R.id.zipcodeInput)
        // Nine digits go in, and the mask makes them 20420-1234.
        zip.text = "204201234"
        assertEquals("20420-1234", zip.text.toString())

        // On this 320x470 screen Connect and Back lie below the open address form: the screen scrolls to them.
        for (id in listOf(R.id.back_button, R.id.connect_button)) {
            val button = entry.findViewById<View>(id)
            // This asks the screen to scroll the button's whole area into view at once. The check
            // below then requires its top and bottom to fall inside the window.
            button.requestRectangleOnScreen(Rect(0, 0, button.width, button.height), true)
            shadowOf(entry.mainLooper).idle()
            val at = IntArray(2).also { button.getLocationInWindow(it) }
            assertTrue(at[1] >= 0 && at[1] + button.height <= entry.window.decorView.height)
        }
        click(entry.findViewById(R.id.connect_button))
        val call = App.started()
        assertEquals(ConferenceActivity::class.java.name, call.component!!.className)
        assertEquals(room, call.getStringExtra(entry.getString(R.string.vmr_history_conference_key)))
        assertEquals("7272", call.getStringExtra(entry.getString(R.string.vmr_history_pin_key)))
        assertEquals("Pat Veteran", call.getStringExtra(entry.getString(R.string.vmr_history_name_key)))
        // The picked "810 Vermont Avenue NW, Washington, DC 20420" is split into house number 810,
        // street, city and state, and the typed ZIP+4 replaces the search's 20420.
        assertEquals(PatientInfo(houseNumber = "810", streetName = "Vermont Avenue NW", additionalDetail = "", city = "Washington",
            state = "DC", zipCode = "20420-1234", country = "USA"),
            call.getParcelableExtra<PatientInfo>(entry.getString(R.string.vmr_history_patient_key)))
    }

    @Test
    fun anEmptyNameIsRefused() {
        val entry = entry("vvc.noname@${StandIns.NODE_HOST}")
        // A name of only spaces counts as empty.
        entry.findViewById<TextView>(R.id.name_input).text = "  "
        click(entry.findViewById(R.id.connect_button))
        val dialog = App.dialog(entry, "PatientEntryErrorDialog")
        assertEquals(entry.getString(R.string.patient_entry_error_title), dialog.findViewById<TextView>(R.id.title).text.toString())
        // A refused entry starts no activity at all.
        assertNull(shadowOf(entry).nextStartedActivity)
    }
}
