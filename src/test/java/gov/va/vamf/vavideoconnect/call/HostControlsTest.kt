/*
 * Each test drives the app as the host or a guest through the dialogs ConferenceActivity shows,
 * while the other side acts through the node's client API; results are read from the node's room,
 * a guest's event queue and the clinic's records. Steps that happen asynchronously are awaited
 * with waitFor before being checked.
 */
package gov.va.vamf.vavideoconnect.call

import android.view.View
import android.widget.TextView
import clinic.ClinicServer
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.jobs.App
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What a host does to the room and its participants: mute, lock, invite, transfer; and a transfer followed. */
@RunWith(RobolectricTestRunner::class)
class HostControlsTest : CallTest() {
    private val other = alias.replace("vmr.", "vmr.other.")

    @Test
    fun hostMutesAGuestAndLocksTheRoom() {
        val activity = join(HOST_PIN, "Dr. Host")
        val guest = node.join(alias, "Pat Doe", GUEST_PIN)!!

        // row waits until the guest's row exists, so the click reaches a real row.
        row("Pat Doe").performClick()
        // A guest in the room can't be let in again.
        val controls = dialog("ParticipantControlsDialog")
        assertEquals(View.GONE, controls.requireDialog().findViewById<View>(R.id.allowParticipantBtn).visibility)
        controls.click(R.id.muteBtn)
        activity.binding.callToolbar.moreControlBtn.performClick()
        val hostControls = dialog("HostControlsDialog")
        hostControls.click(R.id.lockConferenceBtn)
        // The dialog closes once the lock goes through; only then is the locked icon checked.
        waitFor { hostControls.dialog?.isShowing != true }
        assertEquals(View.VISIBLE, activity.binding.conferenceLockedIcon.visibility)

        // What the guest's event stream carries, and the host's own view of the guest.
        waitFor { guest.queue.any { it.name == "participant_update" && it.data["uuid"] == guest.uuid && it.data["is_muted"] == "YES" } }
        // Asserted without a wait of its own, so the lock's update must already be in the guest's
        // queue once the mute update has arrived.
        assertTrue(guest.queue.any { it.name == "conference_update" && it.data["locked"] == true })
        // The status icon's tag holds the drawable id it shows, which is how the muted state is
        // read here.
        waitFor { row("Pat Doe").findViewById<View>(R.id.statusIcon).tag == R.drawable.ic_baseline_volume_off_24 }

        // Guests who come to the locked room wait under the admit-all header; admitted, they are in the room; gone, off the list.
        val list = activity.binding.participantsList
        // shown() reads only the rows the list has created as children, so the list is made tall
        // enough to create all four rows.
        list.layoutParams = list.layoutParams.apply { height = 2000 } // room for every row
        fun shown() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.participantName)?.text?.toString() }
        val ana = node.join(alias, "Ana Flores-Diaz", GUEST_PIN)!!
        node.join(alias, "Cara Lee", GUEST_PIN)
        waitFor { shown() == listOf("Dr. Host", "Ana Flores-Diaz", "Cara Lee", "Pat Doe") }
        // Child 1 is Ana's row, the first of the waiting guests; its admit-all button admits both
        // Ana and Cara.
        list.getChildAt(1).findViewById<View>(R.id.admitAllBtn).performClick()
        waitFor { shown() == listOf("Dr. Host", "Pat Doe", "Ana Flores-Diaz", "Cara Lee") }
        // Ana releases her token, which means she leaves the room.
        node.act(ana, "release_token")
        waitFor { shown() == listOf("Dr. Host", "Pat Doe", "Cara Lee") }
    }

    @Test
    fun hostInvitesAParticipantByPhone() {
        val activity = join(HOST_PIN, "Dr. Host")
        // The clinic must list this room's host before the invite is sent.
        waitFor { clinic.conferences[alias]?.hosts?.isNotEmpty() == true }

        activity.binding.callToolbar.moreControlBtn.performClick()
        dialog("HostControlsDialog").click(R.id.inviteParticipantBtn)
        val invite = dialog("InviteParticipantDialog")
        invite.type(R.id.phone_textInput, "2025550123")
        invite.click(R.id.sendLinkBtn)

        dialog("InviteParticipantResponseDialog")
        // single() requires exactly one invitation for this alias.
        val sent = clinic.invitations.single { it["conferenceId"] == alias }
        assertEquals("2025550123", sent["phone"])
    }

    @Test
    fun hostTransfersAGuestToAnotherRoom() {
        node.addRoom(other, HOST_PIN, GUEST_PIN)
        join(HOST_PIN, "Dr. Host")
        val guest = node.join(alias, "Pat Doe", GUEST_PIN)!!

        row("Pat Doe").performClick()
        dialog("ParticipantControlsDialog").click(R.id.transferBtn)
        val transfer = dialog("TransferParticipantDialog")
        transfer.type(R.id.room_input, other)
        transfer.type(R.id.pin_input, GUEST_PIN)
        transfer.click(R.id.transferBtn)

        assertTrue(app.getString(R.string.transfer_dialog_success_title) in dialog("TransferParticipantResponseDialog").texts())
        // Checked without a wait, so the refer must already be queued once the response dialog
        // shows.
        assertTrue(guest.queue.any { it.name == "refer" && it.data["alias"] == other })
    }

    @Test
    fun guestFollowsARefer() {
        node.addRoom(other, HOST_PIN, GUEST_PIN)
        val host = node.join(alias, "Dr. Host", HOST_PIN)!!
        val activity = join(GUEST_PIN, "Pat Doe", PATIENT)

        // The node's host transfers the app's participant, which sends the app a refer to the
        // other room.
        node.act(host, "participants/${activity.vm.myUUID}/transfer", """{"conference_alias":"$other","role":"guest","pin":"$GUEST_PIN"}""")
        waitFor { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ConferenceActivity::class.java.name, next.component!!.className)

        // start() replaces activity with the new ConferenceActivity, bound to new services.
        start(next)
        // The host stays in the first room; only the guest moved.
        assertEquals(listOf("Dr. Host"), room.participants.values.map { it.displayName })
        assertEquals(listOf("Pat Doe"), node.room(other)!!.participants.values.map { it.displayName })
    }

    @Test
    fun aGuestIsNotWarnedOfAnotherGuestsApp() {
        node.join(alias, "Dr. Host", HOST_PIN)
        val activity = join(GUEST_PIN, "Pat Doe", PATIENT)
        waitFor { activity.vm.isStarted }
        // Another guest joins with an old version of the app, which registers its session as it joins.
        synchronized(clinic) {
            val sam = node.join(alias, "Sam Guest", GUEST_PIN)!!
            // The clinic has no conference record for this alias yet if none was created, so
            // getOrPut makes one.
            clinic.conferences.getOrPut(alias) { ClinicServer.Conference() }.guests[sam.uuid] =
                ClinicServer.Session(mapOf("appName" to "VVC_ANDROID", "appVersion" to "1.9.0", "conferencePin" to GUEST_PIN))
        }
        // The guest's app learns what the other app lacks, but only a host is shown the notice.
        waitFor { activity.vm.participantManager.allVersions.any { it.missingFeatures.isNotEmpty() } }
        App.settle()
        // No notice is shown under the tag a host's version notice uses.
        assertNull(activity.supportFragmentManager.findFragmentByTag("VersionAwarenessDialogFragment"))
    }
}
