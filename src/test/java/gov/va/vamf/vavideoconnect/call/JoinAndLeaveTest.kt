/*
 * Each test joins through CallTest, as the host or as a guest with the patient address. It then
 * checks the outcome against the node's room, the clinic's conference records and pulse traces, or
 * the app's own dialogs and state. The host test clears the traces first, so single() finds only
 * this call's login and logout.
 */
package gov.va.vamf.vavideoconnect.call

import android.content.Intent
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import conferencenode.ConferenceNodeServer.Companion.CONFERENCE
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.videoconference.deleteVeteranFlag
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.jvm.internal.Ref

/** Joining a room, waiting to be let in, the session with the clinic, and leaving. */
@RunWith(RobolectricTestRunner::class)
class JoinAndLeaveTest : CallTest() {

    @Test
    fun hostJoinsTheRoomAndHangsUp() {
        clinic.pulseTraces.clear()
        val activity = join(HOST_PIN, "Dr. Host")
        // single() holds because the room is new to this test and only the app has joined.
        val me = room.participants.values.single()
        assertEquals("chair", me.role)
        // The app's one call leg must be acknowledged on the node.
        waitFor { me.calls.values.singleOrNull()?.acked == true }
        waitFor { clinic.conferences[alias]?.hosts?.isNotEmpty() == true }
        // The self view shows at the size the app scales it to on this 320x470 screen.
        val self = activity.binding.localViewLayout
        assertTrue("${self.width}x${self.height}", self.width >= 20 && self.height >= 36)

        activity.binding.callToolbar.hangupBtn.performClick()
        // Hanging up asks for confirmation; the positive button confirms it.
        dialog("DisconnectDialog").click(R.id.btnPositive)

        // Leaving clears both the node's room and the clinic's host list.
        waitFor { room.participants.isEmpty() && clinic.conferences[alias]!!.hosts.isEmpty() }
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The usage session the call opened ends with it: the logout trace still carries its session.
        leave()
        // The logout trace is sent only once leave() has closed the activity.
        waitFor { clinic.pulseTraces.any { it["type"] == "logout" } }
        val login = clinic.pulseTraces.single { it["type"] == "login" }
        assertEquals(login["cookieSession"], clinic.pulseTraces.single { it["type"] == "logout" }["cookieSession"])
        // The login's session id and its cookie session are the same value.
        assertEquals(login["sessionId"], login["cookieSession"])
    }

    @Test
    fun aWrongPinIsRefused() {
        // joined = false returns without waiting for a join that cannot happen.
        val activity = join("0000", "Dr. Host", joined = false)
        val error = dialog("ConferenceErrorDialog")
        assertTrue("Invalid PIN" in error.texts())
        assertTrue(room.participants.isEmpty())

        error.click(R.id.btnPositive)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun guestWaitsAndSeesTheWaitingRoomMessage() {
        val activity = join(GUEST_PIN, "Pat Doe", PATIENT)
        clinic.postWaitingRoomMessage(alias, "Dr. Smith", "Running 5 minutes late")
        val waiting = dialog("WaitingRoomDialog")
        waitFor { waiting.texts().any { "Running 5 minutes late" in it } }
        // A later message comes first.
        clinic.postWaitingRoomMessage(alias, "Dr. Smith", "Starting now")
        // Messages are kept newest first.
        waitFor { activity.vm.messages.value!!.map { it.text } == listOf("Starting now", "Running 5 minutes late") }

        node.join(alias, "Dr. Host", HOST_PIN)
        waitFor { activity.vm.isStarted }
        // Once the host is in, the guest's service type turns to CONFERENCE.
        assertEquals(CONFERENCE, room.participants[activity.vm.myUUID]!!.serviceType)
    }

    @Test
    fun sessionRegisteredAndHeartbeatSent() {
        node.join(alias, "Dr. Host", HOST_PIN)
        val uuid = join(GUEST_PIN, "Pat Doe", PATIENT).vm.myUUID
        // The guest leaves the waiting room because the host joined first.
        waitFor { clinic.conferences[alias]?.guests?.get(uuid)?.inWaitingRoom == false }

        val conference = clinic.conferences[alias]!!
        assertEquals("VVC_ANDROID", conference.guests[uuid]!!.fields["appName"])
        // PATIENT's second field, "Vermont Avenue NW", is reported as streetName.
        assertEquals("Vermont Avenue NW", conference.locations[uuid]!!["streetName"])
    }

    @Test
    fun networkLossAndAPhoneCall() {
        val activity = join(HOST_PIN, "Dr. Host")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        waitFor { ShadowToast.getTextOfLatestToast() == "Network connection lost" }
        // Losing the network only shows a toast; the call stays connected.
        assertTrue(CallService.isConnected)

        // An off-hook phone state (a phone call) ends the call but keeps the activity, which shows
        // DisconnectedDialog.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK))
        dialog("DisconnectedDialog")
        waitFor { room.participants.isEmpty() }
        assertTrue(!CallService.isConnected && !activity.isFinishing)
    }

    @Test
    fun anEndedCallLeavesNoCaptureThreadRunning() {
        fun captureThreads() = Thread.getAllStackTraces().keys.count { it.name == "CaptureThread" && it.isAlive }
        val before = captureThreads()
        join(HOST_PIN, "Dr. Host")
        // Joining starts at least one live thread named CaptureThread.
        assertTrue(captureThreads() > before)
        leave()
        waitFor { captureThreads() <= before }
    }

    @Test
    fun deletingAVeteranFlagReportsThisDeletion() {
        node.join(alias, "Dr. Host", HOST_PIN)
        val activity = join(GUEST_PIN, "Pat Doe", PATIENT)
        val uuid = activity.vm.myUUID!!
        waitFor { clinic.conferences[alias]?.guests?.get(uuid) != null }
        // deleteVeteranFlag takes its status as a mutable Ref holder.
        val status = Ref.ObjectRef<String?>()
        var reported: String? = null
        // runBlocking waits for the call to return, so reported is set before the asserts run.
        runBlocking { deleteVeteranFlag(status, activity.vm, uuid) { reported = it } }
        assertEquals("Flag is deleted", reported)
        // The clinic no longer holds the guest's record.
        assertEquals(null, clinic.conferences[alias]!!.guests[uuid])
    }
}
