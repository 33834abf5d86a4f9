/*
 * Drives a staff host through dialogs reached from the call toolbar's more-controls menu, in a
 * room each test adds on the node with a host pin and a guest pin. Each dialog is found by its
 * fragment tag through App.dialog, which waits until it shows; each click idles the main looper so
 * the next dialog can appear. Guests join through the node. The clinic server's per-conference
 * maps are written directly to set up a case, or read back to check what the app saved or
 * validated, and those writes hold the clinic object's lock.
 */
package gov.va.vamf.vavideoconnect.jobs

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import clinic.ClinicServer
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.jobs.App.await
import gov.va.vamf.vavideoconnect.jobs.App.click
import gov.va.vamf.vavideoconnect.ui.e911.E911FormDialogFragment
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

    /**
     * Closing the activities ends the call and clears the stored databases, so each test starts
     * from an empty app.
     */
    @After
    fun close() = App.close()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theE911FormSavesTheGuestsAddressValidatesItAndFindsTheEmergencyContact() {
        // A room name of its own keeps this test apart from rooms other tests add on the shared
        // node.
        val room = "vmr.e911@${StandIns.NODE_HOST}"
        StandIns.node.addRoom(room, "9191", "9292")
        val conference = App.staffJoin(room, "9191", "Dr. Host")
        // With no guest to save it for, closing the form on an address asks whether to keep it: Yes keeps the form, No closes it.
        click(conference.binding.callToolbar.moreControlBtn)
        click(App.dialog(conference, "HostControlsDialog").findViewById(R.id.e911Btn))
        val unsaved = App.dialog(conference, "E911FormDialogFragment")
        unsaved.findViewById<TextView>(R.id.e911_strt_num_input).text = "810"
        // Yes runs before No on the same form: after Yes the form must still show the entered
        // number, after No it must be gone. The other order would close the form first.
        for (answer in listOf("Yes", "No")) {
            click(unsaved.findViewById(R.id.e911_dismiss_btn))
            val ask = App.dialog(conference, "E911SaveAddressDialogFragment")
            // Only the prompt's closing question mark is checked, not its wording.
            assertTrue(ask.text(R.id.e911_address_dialog_message).endsWith("?"))
            // The answer must match exactly one Button by its text.
            click(ArrayList<View>().also { ask.findViewsWithText(it, answer, View.FIND_VIEWS_WITH_TEXT) }.filterIsInstance<Button>().single())
            assertEquals(answer == "Yes", unsaved.isShown && unsaved.text(R.id.e911_strt_num_input) == "810")
        }
        val guest = StandIns.node.join(room, "Pat Guest", "9292")!!
        // The guest has to be in the host's participant list before openForm waits for the form to
        // pick that guest.
        await("the guest") { conference.participantChangeListener.participantList.any { it.uuid == guest.uuid } }
        fun openForm(): View {
            click(conference.binding.callToolbar.moreControlBtn)
            click(App.dialog(conference, "HostControlsDialog").findViewById(R.id.e911Btn))
            val form = App.dialog(conference, "E911FormDialogFragment")
            val fragment = conference.supportFragmentManager.findFragmentByTag("E911FormDialogFragment") as E911FormDialogFragment
            // The form's view model fills its participant in asynchronously, so entries made after
            // this wait belong to the guest.
            await("the guest in the form") { fragment.viewModel.participantInSession?.participant?.uuid == guest.uuid }
            return form
        }
        fun result(form: View, button: Int): String {
            click(form.findViewById(button))
            val result = App.dialog(conference, "E911ResultDialogFragment")
            // The result dialog is closed after its title is read, so the next call finds a
            // freshly shown one.
            return result.text(R.id.e911_result_title).also { click(result.findViewById(R.id.e911_result_close_btn)) }
        }

        var form = openForm()
        form.findViewById<TextView>(R.id.e911_strt_num_input).text = "810"
        form.findViewById<TextView>(R.id.e911_strt_name_input).text = "Vermont Avenue NW"
        // Without city, state and ZIP code the form asks for them.
        assertEquals(conference.getString(R.string.e911_address_required_fields_missing), result(form, R.id.e911_pre_validate_addr_btn))
        form.findViewById<TextView>(R.id.e911_city_input).text = "Washington"
        // Passing false sets the state without filtering, so no suggestion dropdown opens.
        form.findViewById<AutoCompleteTextView>(R.id.e911_state_input).setText("DC", false)
        form.findViewById<TextView>(R.id.e911_zipcode_input).text = "204201234"
        // A nine-digit entry comes back as five digits, a hyphen and four.
        assertEquals("20420-1234", form.text(R.id.e911_zipcode_input))

        // Closing the form offers to save the guest's address; the button that says Save saves it.
        click(form.findViewById(R.id.e911_dismiss_btn))
        val save = App.dialog(conference, "E911SaveAddressDialogFragment")
        // Save must match exactly one Button in the prompt.
        click(ArrayList<View>().also { save.findViewsWithText(it, "Save", View.FIND_VIEWS_WITH_TEXT) }.filterIsInstance<Button>().single())
        // The save is checked on the clinic server, keyed by room and guest uuid, with the ZIP in
        // its hyphenated form.
        await("the saved address") { StandIns.clinic.conferences[room]?.locations?.get(guest.uuid)?.get("zipCode") == "20420-1234" }

        // The form opens again on the guest's saved address.
        form = openForm()
        // The saved address loads asynchronously, so validation waits until the street number
        // appears.
        await("the guest's address") { form.text(R.id.e911_strt_num_input) == "810" }
        assertEquals(conference.getString(R.string.e911_address_validated), result(form, R.id.e911_pre_validate_addr_btn))
        // The clinic keeps each address it validated; the request must carry the house number and
        // the hyphenated ZIP.
        assertTrue(StandIns.clinic.validatedAddresses.any { it["houseNumber"] == "810" && it["zipCode"] == "20420-1234" })

        // A callback number the service can't serve finds no emergency number; a good one finds it.
        form.findViewById<TextView>(R.id.e911_callback_num_input).text = "55501"
        // A five-digit callback number gives the invalid-contact title.
        assertEquals(conference.getString(R.string.e911_emergency_contact_invalid), result(form, R.id.e911_request_emergency_num_btn))
        form.findViewById<TextView>(R.id.e911_callback_num_input).text = "2025550143"
        click(form.findViewById(R.id.e911_request_emergency_num_btn))
        // Opened directly rather than through result, so the message can be read before the dialog
        // closes.
        val found = App.dialog(conference, "E911ResultDialogFragment")
        assertEquals(conference.getString(R.string.e911_emergency_contact_found), found.text(R.id.e911_result_title))
        // Non-digits are stripped, so dashes or brackets in the message don't affect the match.
        assertTrue(found.text(R.id.e911_result_message).filter { it.isDigit() }.contains("2027271000"))
    }

    @Test
    fun theE911FormKeepsTheHostsEditWhenTheAppComesBack() {
        val room = "vmr.e911back@${StandIns.NODE_HOST}"
        StandIns.node.addRoom(room, "9393", "9494")
        val conference = App.staffJoin(room, "9393", "Dr. Host")
        val guest = StandIns.node.join(room, "Pat Guest", "9494")!!
        await("the guest") { conference.participantChangeListener.participantList.any { it.uuid == guest.uuid } }
        // The address is placed on the clinic server under its lock before the form opens, so the
        // form loads it on opening.
        synchronized(StandIns.clinic) {
            StandIns.clinic.conferences.getOrPut(room) { ClinicServer.Conference() }.locations[guest.uuid] = mapOf("houseNumber" to "810",
                "streetName" to "Vermont Avenue NW", "city" to "Washington", "state" to "DC", "zipCode" to "20420", "country" to "USA")
        }
        click(conference.binding.callToolbar.moreControlBtn)
        click(App.dialog(conference, "HostControlsDialog").findViewById(R.id.e911Btn))
        val form = App.dialog(conference, "E911FormDialogFragment")
        await("the guest's address") { form.text(R.id.e911_strt_num_input) == "810" }
        // The edit overwrites the loaded number; the lifecycle pass below must not reload the
        // saved value over it.
        form.findViewById<TextView>(R.id.e911_strt_num_input).text = "812"
        // The host switches to another app and back.
        with(InstrumentationRegistry.getInstrumentation()) {
            // Pause, stop, restart, start and resume run in the order Android uses when the user
            // comes back to an activity that was not recreated.
            callActivityOnPause(conference); callActivityOnStop(conference)
            callActivityOnRestart(conference); callActivityOnStart(conference); callActivityOnResume(conference)
        }
        // settle lets any reload set off by the resume run before the field is checked.
        App.settle()
        assertEquals("812", form.text(R.id.e911_strt_num_input))
    }

    @Test
    fun theHostIsWarnedOfAGuestWhoseAppLacksAFeature() {
        val room = "vmr.versions@${StandIns.NODE_HOST}"
        StandIns.node.addRoom(room, "6161", "6262")
        val conference = App.staffJoin(room, "6161", "Dr. Host")
        // Two guests join with an old version of the app, which registers its session as it joins.
        val guests = listOf("Pat Guest", "Sam Guest").map { name ->
            synchronized(StandIns.clinic) {
                // The join and the session entry happen inside one lock on the clinic object, as
                // one step.
                StandIns.node.join(room, name, "6262")!!.also { guest ->
                    StandIns.clinic.conferences.getOrPut(room) { ClinicServer.Conference() }.guests[guest.uuid] =
                        ClinicServer.Session(mapOf("appName" to "VVC_ANDROID", "appVersion" to "1.9.0", "conferencePin" to "6262"))
                }
            }
        }

        val notice = App.dialog(conference, "VersionAwarenessDialogFragment")
        // Counts the views whose text contains the given string.
        fun shows(text: String) = ArrayList<View>().also { notice.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.size
        await("the guests' rows") { shows("Pat Guest") == 1 && shows("Sam Guest") == 1 }
        // Each guest's row names the missing feature once, so two rows show it twice.
        assertEquals(2, shows("Silent signal"))
        // One guest leaves while the list is open: their row goes, the other stays.
        StandIns.node.act(guests[0], "release_token")
        await("the row of the guest who left to go") { shows("Pat Guest") == 0 }
        assertEquals(1, shows("Sam Guest"))
    }
}
