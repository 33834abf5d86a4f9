package gov.va.vamf.vavideoconnect.call

import android.view.MotionEvent
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.jobs.App
import gov.va.vamf.vavideoconnect.services.videoconference.ParticipantsAdapter
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalInfoDialog
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalStatusAlert
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Chat, direct messages, live captions and silent signals between the two sides of a call. */
@RunWith(RobolectricTestRunner::class)
class ChatAndSignalsTest : CallTest() {

    @Test
    fun chatAndDirectMessagesReachTheOtherSide() {
        val activity = join(HOST_PIN, "Dr. Host")
        val guest = node.join(alias, "Pat Doe", GUEST_PIN)!!
        row("Pat Doe") // the app knows the guest

        activity.binding.chatEditText.setText("Welcome")
        activity.binding.sendChatBtn.performClick()
        waitFor { room.messages.any { it["payload"] == "Welcome" && it["to"] == null } }

        node.act(guest, "participants/${activity.vm.myUUID}/message", """{"type":"text/plain","payload":"May I ask something?","direct":true}""")
        val chat = dialog("DirectChatDialog")
        waitFor { "May I ask something?" in chat.texts() }
        // The list and the input row show inside the dialog's box.
        val box = chat.requireDialog().findViewById<View>(R.id.directChatBoxLayout).bounds()
        for (part in listOf(R.id.directChatRecyclerView, R.id.chatEntryLayout)) {
            val bounds = chat.requireDialog().findViewById<View>(part).bounds()
            assertTrue("$bounds in $box", !bounds.isEmpty && box.contains(bounds))
        }
        chat.type(R.id.chatEditText, "Of course")
        chat.click(R.id.sendChatBtn)
        waitFor { room.messages.any { it["payload"] == "Of course" && it["to"] == guest.uuid && it["direct"] == true } }
        // Once the node has taken it, the reply shows in the dialog and the input is cleared.
        waitFor { chat.requireDialog().findViewById<EditText>(R.id.chatEditText).text.isEmpty() }
    }

    @Test
    fun aDirectChatStaysWithItsGuestWhenAnotherIsRenamed() {
        val activity = join(HOST_PIN, "Dr. Host")
        val pat = node.join(alias, "Pat Doe", GUEST_PIN)!!
        val sam = node.join(alias, "Sam Roe", GUEST_PIN)!!
        val participants = (activity.binding.participantsList.adapter as ParticipantsAdapter).participantManager
        waitFor { participants.find(pat.uuid) != null && participants.find(sam.uuid) != null }
        node.act(pat, "participants/${activity.vm.myUUID}/message", """{"type":"text/plain","payload":"Hello","direct":true}""")
        val chat = dialog("DirectChatDialog")
        waitFor { "Hello" in chat.texts() }
        // A second host renames the other guest while the chat is open.
        node.act(node.join(alias, "Dr. Two", HOST_PIN)!!, "participants/${sam.uuid}/overlaytext", """{"text":"Sam R."}""")
        waitFor { participants.find(sam.uuid)?.name == "Sam R." }
        App.settle()
        assertTrue(chat.texts().toString(), "Direct chat with: Pat Doe" in chat.texts() && "Hello" in chat.texts())
    }

    @Test
    fun captionsShownAndHistoryKept() {
        val activity = join(HOST_PIN, "Dr. Host")
        val captions = activity.binding.callToolbar.toggleCCBtn
        waitFor { captions.visibility == View.VISIBLE }
        captions.performClick()
        waitFor { room.participants[activity.vm.myUUID]!!.showLiveCaptions }

        // The captions are shown from the main thread, as views may only be touched there.
        val offMainThread = mutableListOf<String>()
        activity.binding.liveCaptions.doAfterTextChanged { if (Looper.myLooper() != Looper.getMainLooper()) offMainThread += it.toString() }
        // Interim captions come first: the first shows at once, a later one once the throttle lets it.
        node.caption(alias, "Good", false)
        waitFor { activity.binding.liveCaptions.text.toString() == "Good" }
        node.caption(alias, "Good morning", false)
        waitFor { activity.binding.liveCaptions.text.toString() == "Good morning" }
        // The caption history's panel leaves the caption strip in view.
        assertEquals(View.VISIBLE, activity.binding.ccHistoryView.wrapper.visibility)
        assertFalse(Rect.intersects(activity.binding.liveCaptions.bounds(), activity.binding.ccHistoryView.wrapper.bounds()))
        // Its tab bar lies above the participants' heading and list; on the history tab, the font row and history take their place.
        val history = activity.binding.ccHistoryView
        for (part in listOf(activity.binding.participantsHeader, activity.binding.participantsList))
            assertFalse(Rect.intersects(history.ccHistoryTab.bounds(), part.bounds()))
        history.ccHistoryTab.getTabAt(1)!!.select()
        waitFor { history.ccHistory.visibility == View.VISIBLE }
        assertEquals(activity.binding.subHeader.bounds(), Rect(history.ccFontResizeBtn.bounds()).apply { union(history.ccHistory.bounds()) })
        node.caption(alias, "Good morning", true)
        waitFor { activity.binding.liveCaptions.text.toString() == "Good morning" }
        node.caption(alias, "How are you feeling today", true)
        waitFor { activity.vm.ccHistory.size == 2 }

        assertEquals(listOf("Good morning", "How are you feeling today"), activity.vm.ccHistory.map { it.message })
        assertEquals(emptyList<String>(), offMainThread)
        assertEquals(2, activity.ccHistoryView.adapter!!.itemCount)
    }

    @Test
    fun guestSilentSignalReachesTheHost() {
        node.join(alias, "Dr. Host", HOST_PIN)
        val activity = join(GUEST_PIN, "Pat Doe", PATIENT)
        val button = activity.binding.silentSignalGuest.silentSignalButtonArea
        waitFor { activity.binding.signalButtonLayout.visibility == View.VISIBLE }
        // With captions on, the caption strip lies beside the signal button.
        val captions = activity.binding.callToolbar.toggleCCBtn
        waitFor { captions.visibility == View.VISIBLE }
        captions.performClick()
        waitFor { room.participants[activity.vm.myUUID]!!.showLiveCaptions }
        node.caption(alias, "Good afternoon, how have you been sleeping", false)
        waitFor { activity.binding.liveCaptions.text.isNotEmpty() && activity.binding.liveCaptions.height > 0 }
        assertFalse(Rect.intersects(activity.binding.signalButtonLayout.bounds(), activity.binding.liveCaptionsLayout.bounds()))

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        waitFor { clinic.conferences[alias]!!.guests[activity.vm.myUUID]?.signal == true }
        // The patient is told that the signal went out.
        waitFor { activity.supportFragmentManager.fragments.any { it is SilentSignalStatusAlert && "sent" in it.title } }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun signalMessagesCloseInTheBackgroundAndSurviveTheScreenBeingRebuilt() {
        fun show(host: AppCompatActivity) {
            SilentSignalStatusAlert("Signal sent", "Your care team was told").show(host.supportFragmentManager, "alert")
            SilentSignalInfoDialog().show(host.supportFragmentManager, "info")
            SilentSignalToast("Signal deactivated", null).show(host.supportFragmentManager, "toast")
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The app goes to the background before the messages time out.
        val backgrounded = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        show(backgrounded.get())
        backgrounded.pause().saveInstanceState(Bundle()).stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        backgrounded.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), backgrounded.get().supportFragmentManager.fragments)

        // The system rebuilds the screen while they show.
        val rebuilt = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        show(rebuilt.get())
        rebuilt.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(3, rebuilt.get().supportFragmentManager.fragments.size)
    }
}
