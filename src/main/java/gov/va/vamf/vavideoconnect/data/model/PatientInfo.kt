package gov.va.vamf.vavideoconnect.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The patient's address as entered before joining (field names as in Address), carried into the
 * call, plus the call state a transfer hands on to the next room.
 */
@Parcelize
data class PatientInfo(
    val houseNumber: String? = null,
    val streetName: String? = null,
    val additionalDetail: String? = null,
    val city: String? = null,
    val state: String? = null,
    val zipCode: String? = null,
    val country: String? = null,
    var isTransfer: Boolean = false,
    var micMuted: Boolean = false,
    var videoMuted: Boolean = false
) : Parcelable
