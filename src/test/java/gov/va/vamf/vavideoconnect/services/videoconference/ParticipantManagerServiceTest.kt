/*
 * Feeds participant JSON to a ParticipantManagerService and records each add, update and delete
 * callback as a string. After the main looper is idled, the checks compare the final list, the
 * waiting-room list and the order of callbacks, including the index each one reports.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.app.Application
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantCrudCallbacks
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManagerService
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParticipantManagerServiceTest {
    /**
     * Builds a participant object in the same field shape as the conference events; service_type
     * decides whether the participant counts as waiting.
     */
    private fun participant(uuid: String, name: String, role: String, serviceType: String): JsonObject =
        JsonParser.parseString("""{"uuid":"$uuid","display_name":"$name","overlay_text":"","role":"$role",
            "service_type":"$serviceType","is_muted":"NO","buzz_time":0,"uri":"","protocol":"webrtc"}""").asJsonObject

    @Test
    fun participantEventsKeepTheList() {
        val manager = ParticipantManagerService()
        val seen = mutableListOf<String>()
        manager.addCallback(object : ParticipantCrudCallbacks {
            override fun onAdd(participant: VirtualCareParticipant) {
                seen += "add ${participant.name}"
            }

            override fun onUpdate(current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) {
                seen += "update $index ${previous.name} -> ${current.name}"
            }

            override fun onDelete(participant: VirtualCareParticipant, index: Int) {
                seen += "delete $index ${participant.name}"
            }
        })

        manager.add(participant("h1", "Dr Lee", "chair", "conference"))
        manager.add(participant("g1", "Ann", "guest", "waiting_room"))
        // Ann's waiting_room service type is the only thing that puts her in the waiting list.
        assertEquals(listOf("g1"), manager.participantsInWaitingRoom.map { it.uuid })
        // A create for a known uuid updates it rather than adding it twice.
        manager.add(participant("g1", "Ann Smith", "guest", "conference"))
        // An update for an unknown uuid, g2, is treated as an add, which gives "add Bob".
        manager.update(participant("g2", "Bob", "guest", "conference"))
        // Dr Lee sits at index 0, so the delete reports 0 and Ann moves to index 0.
        manager.delete("h1")
        // This runs anything the manager posted to the main looper, so the callbacks have happened
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("g1", "g2"), manager.participants.map { it.uuid })
        assertEquals(listOf<String>(), manager.participantsInWaitingRoom.map { it.uuid })
        assertEquals(
            listOf("add Dr Lee", "add Ann", "update 1 Ann -> Ann Smith", "add Bob", "delete 0 Dr Lee"),
            seen
        )
    }
}
