package gov.va.vamf.vavideoconnect.services

import android.app.Application
import clinic.ClinicServer
import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.InviteMethod
import gov.va.vamf.vavideoconnect.data.model.InviteParticipant
import gov.va.vamf.vavideoconnect.data.model.InviteeType
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.AppointmentVMRStatus
import gov.va.vamf.vavideoconnect.utils.SilentSignalHost
import gov.va.vamf.vavideoconnect.utils.update
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VsisServiceTest {
    private lateinit var clinic: ClinicServer
    private lateinit var vsis: VsisService
    private val room = "vmr.clinic@veteran.apps.va.gov"
    private val referer = "https://veteran.apps.va.gov"
    private val host = ConferenceSessionInfo("token-h", room, referer, "1234", "host-1")
    private val guest = ConferenceSessionInfo("token-g", room, referer, "5678", "guest-1")

    @Before
    fun setUp() {
        clinic = startClinic()
        clinic.addRoom(room, "1234", "5678")
        vsis = vsisService()
    }

    @After
    fun tearDown() = stopClinic(clinic)

    @Test
    fun linkAppointmentStatusFollowsTheSchedule() = runBlocking {
        clinic.scheduleAppointment("a1", room, Instant.now().plusSeconds(3600))
        vsis.setConnectionUrl("https://veteran.apps.va.gov")
        val valid = vsis.retrieveAppointmentVMRStatus(room, "GUEST", "5678", "a1").body()!!
        assertEquals(AppointmentVMRStatus.VALID, AppointmentVMRStatus.fromString(valid.status))

        clinic.addRoom("vmr.new@veteran.apps.va.gov", "4321", "8765")
        clinic.moveAppointment("a1", "vmr.new@veteran.apps.va.gov")
        val moved = vsis.retrieveAppointmentVMRStatus(room, "GUEST", "5678", "a1").body()!!
        assertEquals(AppointmentVMRStatus.MOVED, AppointmentVMRStatus.fromString(moved.status))
        assertEquals("vmr.new@veteran.apps.va.gov" to "8765", moved.vmr!!.conference to moved.vmr!!.pin)
    }

    @Test
    fun sessionsRegisterHeartbeatAndDisconnect() = runBlocking {
        assertTrue(vsis.saveHostSession(host).isSuccessful)
        assertTrue(vsis.saveVeteran(guest, guest.participantSessionId).isSuccessful)
        assertTrue(vsis.sendHeartbeat(host, "hosts").isSuccessful)
        assertTrue(vsis.sendHeartbeat(guest, "guests", true).isSuccessful)
        assertEquals(true, clinic.conferences[room]!!.guests["guest-1"]!!.inWaitingRoom)

        // The host sees the guest with the app version it registered.
        val guests = vsis.getAllGuestSessions(host.sessionToken, referer, room, "host-1", "1234").body()!!
        assertEquals(listOf("guest-1" to "1.12.11"), guests.map { it.patientSessionId to it.appVersion })
        assertEquals("1.12.11", vsis.getHostSession(host.sessionToken, referer, room, "1234", "host-1").body()!!.appVersion)

        assertTrue(vsis.veteranDisconnectEvent(guest, "guest-1").isSuccessful)
        assertFalse(vsis.sendHeartbeat(guest, "guests", false).isSuccessful)
    }

    @Test
    fun guestSignalReachesTheHost() = runBlocking {
        vsis.saveHostSession(host)
        vsis.saveVeteran(guest, guest.participantSessionId)
        assertTrue(vsis.sendSilentSignal(guest, SilentSignal("guest-1", true)).body()!!)

        val signals = vsis.retrieveSilentSignals(host).body()!!.signals
        val change = SilentSignalHost(listOf()).update(signals)
        assertTrue(change.isActive && change.hasActivation)
        // Another host PIN is refused.
        assertFalse(vsis.retrieveSilentSignals(host.copy(pin = "0000")).isSuccessful)
    }

    @Test
    fun patientAddressIsSavedReadAndDeleted() = runBlocking {
        val address = Address("810", "Vermont Avenue NW", null, "Washington", "DC", "20420")
        assertTrue(vsis.savePatientInfo(guest, PatientInfo(), address).isSuccessful)
        assertEquals(address, vsis.retrievePatientInfo(guest).body())

        assertEquals(true, vsis.deletePatientInfo(guest).body())
        assertNull(vsis.retrievePatientInfo(guest).body())
    }

    @Test
    fun waitingRoomMessagesAndInvitations() = runBlocking {
        vsis.saveHostSession(host)
        vsis.saveVeteran(guest, guest.participantSessionId)
        clinic.postWaitingRoomMessage(room, "Dr. Smith", "Running 5 minutes late")
        assertEquals(listOf("Running 5 minutes late"), vsis.retrieveMessages(guest).body()!!.messages.map { it.text })

        assertTrue(vsis.inviteParticipant(host, InviteParticipant(InviteMethod.EMAIL, "a@b.example", InviteeType.GUEST)).body()!!)
        assertEquals("a@b.example", clinic.invitations.single()["email"])
    }
}
