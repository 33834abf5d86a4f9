package gov.va.vamf.vavideoconnect.ui.videoconference

import android.app.Application
import clinic.ClinicServer
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.services.awaitMain
import gov.va.vamf.vavideoconnect.services.startClinic
import gov.va.vamf.vavideoconnect.services.stopClinic
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.vsisService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConferenceActivityViewModelTest {
    private val clinic: ClinicServer = startClinic()
    private val vm = ConferenceActivityViewModel(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        vm.stopPolling()
        stopClinic(clinic)
    }

    @Test
    fun waitingRoomPollingDeliversMessagesNewestFirst() {
        val room = "vmr.clinic@veteran.apps.va.gov"
        clinic.addRoom(room, "1234", "5678")
        vm.vsisService = vsisService()
        runBlocking { vm.vsisService.saveVeteran(ConferenceSessionInfo("token-g", room, "https://veteran.apps.va.gov", "5678", "guest-1"), "guest-1") }
        PexipApi.Conference.apply { sessionToken = "token-g"; conferenceName = room; referer = "veteran.apps.va.gov"; conferencePin = "5678" }
        CallService.participantUuid = "guest-1"
        vm.signalInterval = 50

        vm.startPolling()
        clinic.postWaitingRoomMessage(room, "Dr. Smith", "Running 5 minutes late")
        Thread.sleep(5)
        clinic.postWaitingRoomMessage(room, "Dr. Smith", "Starting now")

        awaitMain { vm.messages.value?.size == 2 }
        assertEquals(listOf("Starting now", "Running 5 minutes late"), vm.messages.value!!.map { it.text })
    }
}
