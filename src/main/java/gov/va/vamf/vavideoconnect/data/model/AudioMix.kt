/*
 * Audio mix entry that Gson reads from the mix_name and prominent JSON keys.
 */
package gov.va.vamf.vavideoconnect.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AudioMix(
    @SerializedName("mix_name")
    val name: String = "",

    @SerializedName("prominent")
    val prominent: Boolean = false
)
