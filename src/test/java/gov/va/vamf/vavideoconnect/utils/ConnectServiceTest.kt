/*
 * Each test calls ConnectService.connect from a Robolectric activity and reads back the Intent it
 * started, checking the extras by their string-resource keys. The first test covers a new call:
 * conference, PIN, name, save flag, appointment and patient all travel as extras. The second test
 * sets the static CallService.isConnected and expects a running call to reopen ConferenceActivity
 * with no extras, while a transfer patient still gets a full connect. The @After step clears that
 * shared flag so a test's call state never reaches the next test.
 */
package gov.va.vamf.vavideoconnect.utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Appointment
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The call forms of ConnectService, read back as ConferenceActivity.connectToConference reads them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectServiceTest {
    /**
     * setup() takes the activity through its lifecycle, so it can start activities and resolve the
     * app's string resources.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun noCall() {
        CallService.isConnected = false
    }

    /**
     * Each read takes the oldest started intent off the shadow's queue, so the second read in a
     * test sees the second connect.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Extras are keyed by the text of a string resource, not by its id, so the id is resolved
     * first.
     */
    private fun Intent.string(key: Int) = getStringExtra(activity.getString(key))

    @Test
    fun staffAndPatientStartTheCallWithTheirExtras() {
        val appointment = Appointment("aid-1", "vmr.room@va.gov", "1234")
        // The trailing true should come back as the save flag, and no participant is passed, so
        // the patient extra stays null.
        ConnectService.connect(activity, "vmr.room@va.gov", "1234", "Dr. Host", appointment, true)
        started().run {
            assertEquals(ConferenceActivity::class.java.name, component!!.className)
            assertEquals("vmr.room@va.gov", string(R.string.vmr_history_conference_key))
            assertEquals("1234", string(R.string.vmr_history_pin_key))
            assertEquals("Dr. Host", string(R.string.vmr_history_name_key))
            assertTrue(getBooleanExtra(activity.getString(R.string.vmr_history_save_key), false))
            assertEquals(appointment, getParcelableExtra<Appointment>(activity.getString(R.string.appointment)))
            assertNull(getParcelableExtra<PatientInfo>(activity.getString(R.string.vmr_history_patient_key)))
        }

        val patient = PatientInfo(houseNumber = "12", streetName = "Main St", city = "Springfield", state = "IL", zipCode = "62701", country = "USA")
        ConnectService.connect(activity, "vmr.room@va.gov", "1234", "Pat", null, patient)
        started().run {
            // With a default of true, this passes only if a false save flag was actually put.
            assertFalse(getBooleanExtra(activity.getString(R.string.vmr_history_save_key), true))
            assertEquals(patient, getParcelableExtra<PatientInfo>(activity.getString(R.string.vmr_history_patient_key)))
        }
    }

    @Test
    fun aRunningCallIsBroughtBackButATransferConnectsAgain() {
        CallService.isConnected = true
        // The flag is set, so only a bare intent is expected: no extras at all.
        ConnectService.connect(activity, "vmr.room@va.gov", "1234", "Dr. Host", null, true)
        started().run {
            assertEquals(ConferenceActivity::class.java.name, component!!.className)
            assertNull(extras)
        }

        val patient = PatientInfo(houseNumber = "12", streetName = "Main St", isTransfer = true)
        // isConnected is still true from above, yet a transfer patient is expected to get the new
        // room as extras.
        ConnectService.connect(activity, "vmr.other@va.gov", "5678", "Pat", participant = patient, live = false)
        started().run {
            assertEquals("vmr.other@va.gov", string(R.string.vmr_history_conference_key))
            assertTrue(getParcelableExtra<PatientInfo>(activity.getString(R.string.vmr_history_patient_key))!!.isTransfer)
        }
    }
}
