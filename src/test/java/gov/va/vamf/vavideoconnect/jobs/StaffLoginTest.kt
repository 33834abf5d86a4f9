/*
 * Checks a staff login from the staff tab and a test-room link. The login must join the room as
 * chair, open a host session on the clinic and record the room in the vmr_history table. Hanging
 * up must return to MainActivity on the staff tab with that room listed once, until clearing
 * empties both the list and the table. Database and server changes happen asynchronously, so the
 * test waits for each one.
 */
package gov.va.vamf.vavideoconnect.jobs

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.StandIns
import gov.va.vamf.vavideoconnect.data.db.VmrHistoryDatabase
import gov.va.vamf.vavideoconnect.jobs.App.await
import gov.va.vamf.vavideoconnect.jobs.App.click
import gov.va.vamf.vavideoconnect.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Staff log in to a room, and the room stays in their history until they clear it (A4). */
@RunWith(RobolectricTestRunner::class)
class StaffLoginTest {
    companion object {
        @JvmStatic @BeforeClass
        fun host() = StandIns.start()
    }

    @After
    fun close() = App.close()

    /**
     * This reads the table directly through the database's open helper, moving the cursor once for
     * each of its count rows, and use closes the cursor afterwards.
     */
    private fun history(): List<String> = VmrHistoryDatabase.getDatabase(App.app).openHelper.readableDatabase
        .query("SELECT conference FROM vmr_history").use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    @Test
    fun aStaffLoginStartsTheCallAndTheRoomStaysInTheHistoryUntilCleared() {
        val room = "vmr.staff@${StandIns.NODE_HOST}"
        StandIns.node.addRoom(room, "8181", "8282")
        val conference = App.staffJoin(room, "8181", "Dr. Staff")
        // single() fails unless exactly one participant is in the room.
        val me = StandIns.node.room(room)!!.participants.values.single()
        assertEquals("Dr. Staff" to "chair", me.displayName to me.role)
        await("the host session") { StandIns.clinic.conferences[room]?.hosts?.isNotEmpty() == true }
        // The history row is written asynchronously, after the call starts.
        await("the room in the history") { room in history() }

        click(conference.binding.callToolbar.hangupBtn)
        click(App.dialog(conference, "DisconnectDialog").findViewById(R.id.btnPositive))
        val main = App.open<MainActivity>(App.started())
        assertTrue(main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.isSelected)
        App.settle()
        click(main.findViewById(R.id.historyVMR))
        val rows = main.findViewById<RecyclerView>(R.id.vmrRecord)
        val shown = ArrayList<View>().also { rows.findViewsWithText(it, room, View.FIND_VIEWS_WITH_TEXT) }
        // Exactly one row shows the room, so a single login is not listed twice.
        assertEquals(1, shown.size)

        click(main.findViewById(R.id.clearVMR))
        // The list empties at once, but the table is cleared later, so the next step waits.
        assertEquals(0, rows.adapter!!.itemCount)
        await("the history cleared") { history().isEmpty() }
    }

    @Test
    fun aTestRoomLinkStartsTheCallAtOnce() {
        val room = "vmr.testwaitingroom@${StandIns.NODE_HOST}"
        StandIns.node.addRoom(room, "7171", "7272")
        App.launch(App.link(room, "7171", "name" to "Dr. Staff"))
        // A testwaitingroom link goes straight to the call through App.call, with no patient entry
        // in between.
        App.call(App.started())
        assertEquals("Dr. Staff", StandIns.node.room(room)!!.participants.values.single().displayName)
    }
}
