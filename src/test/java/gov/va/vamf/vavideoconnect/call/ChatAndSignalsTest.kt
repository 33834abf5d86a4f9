package gov.va.vamf.vavideoconnect.call

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import gov.va.vamf.vavideoconnect.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        chat.type(R.id.chatEditText, "Of course")
        chat.click(R.id.sendChatBtn)
        waitFor { room.messages.any { it["payload"] == "Of course" && it["to"] == guest.uuid && it["direct"] == true } }
        // Once the node has taken it, the reply shows in the dialog and the input is cleared.
        waitFor { chat.requireDialog().findViewById<EditText>(R.id.chatEditText).text.isEmpty() }
    }

    @Test
    fun captionsShownAndHistoryKept() {
        val activity = join(HOST_PIN, "Dr. Host")
        val captions = activity.binding.callToolbar.toggleCCBtn
        waitFor { captions.visibility == View.VISIBLE }
        captions.performClick()
        waitFor { room.participants[activity.vm.myUUID]!!.showLiveCaptions }

        node.caption(alias, "Good morning", true)
        waitFor { activity.binding.liveCaptions.text.toString() == "Good morning" }
        node.caption(alias, "How are you feeling today", true)
        waitFor { activity.vm.ccHistory.size == 2 }

        assertEquals(listOf("Good morning", "How are you feeling today"), activity.vm.ccHistory.map { it.message })
        assertEquals(2, activity.ccHistoryView.adapter!!.itemCount)
    }

    @Test
    fun guestSilentSignalReachesTheHost() {
        node.join(alias, "Dr. Host", HOST_PIN)
        val activity = join(GUEST_PIN, "Pat Doe", PATIENT)
        val button = activity.binding.silentSignalGuest.silentSignalButtonArea
        waitFor { activity.binding.signalButtonLayout.visibility == View.VISIBLE }

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        waitFor { clinic.conferences[alias]!!.guests[activity.vm.myUUID]?.signal == true }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }
}
