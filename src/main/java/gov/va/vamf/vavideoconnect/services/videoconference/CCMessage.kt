/*
 * Pairs one message text with its timestamp, for CCHistoryAdapter rows.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import java.time.Instant

data class CCMessage(
    val timeStamp: Instant,
    val message: String
)
