/*
 * Parcelable appointment value whose equality and hash use the id, conference and pin.
 * sameConference compares only the conference and pin, so appointments with different ids can
 * still match.
 */
package gov.va.vamf.vavideoconnect.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.Objects

/**
 * Data class for appointment Parcelable
 */
@Parcelize
data class Appointment(val appointmentId: String, val conference:String, val pin:String) : Parcelable {

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is Appointment -> appointmentId == other.appointmentId && conference == other.conference && pin == other.pin
            else -> false
        }
    }

    override fun hashCode(): Int {
        return Objects.hash(appointmentId, conference, pin)
    }

    fun sameConference(conference: String, pin: String): Boolean {
        return this.conference == conference && this.pin == pin
    }
}
