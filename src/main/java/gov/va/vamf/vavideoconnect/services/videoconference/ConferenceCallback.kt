/*
 * Reports a call attempt's outcome: error text, success with a role and session info, or token
 * expiry.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo

interface ConferenceCallback {
    fun onCallError(result: String)
    fun onCallSuccess(role: Role, sessionInfo: ConferenceSessionInfo?)
    fun onCallTokenExpiration()
}
