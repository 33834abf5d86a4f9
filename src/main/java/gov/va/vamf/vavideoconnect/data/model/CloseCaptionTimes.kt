/*
 * Closed-caption debounce, throttle and inactive timings, kept intact under code shrinking.
 */
package gov.va.vamf.vavideoconnect.data.model

import androidx.annotation.Keep

@Keep
data class CloseCaptionTimes(
    val debounce: Long,
    val throttle: Long,
    val inactive: Long
)
