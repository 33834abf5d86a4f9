package gov.va.vamf.vavideoconnect.utils

import android.app.Activity
import android.content.Intent
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Appointment
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity

/**
 * The way into a call: starts ConferenceActivity with the extras its connectToConference reads.
 */
object ConnectService {

    /** A patient joining from a link, with the address entered on the patient entry screen. */
    fun connect(activity: Activity, conference: String, pin: String, name: String, appointment: Appointment?, participant: PatientInfo) =
        connect(activity, conference, pin, name, appointment, false, participant)

    /**
     * With live set and a call already connected, the running call is brought back instead of
     * connecting again (as UriService does for links); a transfer passes false.
     */
    fun connect(
        activity: Activity,
        conference: String,
        pin: String,
        name: String,
        appointment: Appointment? = null,
        saveToHistory: Boolean = false,
        participant: PatientInfo? = null,
        live: Boolean = true
    ) {
        val intent = Intent(activity, ConferenceActivity::class.java)
        if (!live || !CallService.isConnected) {
            intent.putExtra(activity.getString(R.string.vmr_history_conference_key), conference)
                .putExtra(activity.getString(R.string.vmr_history_pin_key), pin)
                .putExtra(activity.getString(R.string.vmr_history_name_key), name)
                .putExtra(activity.getString(R.string.vmr_history_save_key), saveToHistory)
                .putExtra(activity.getString(R.string.vmr_history_patient_key), participant)
                .putExtra(activity.getString(R.string.appointment), appointment)
        }
        activity.startActivity(intent)
    }
}
