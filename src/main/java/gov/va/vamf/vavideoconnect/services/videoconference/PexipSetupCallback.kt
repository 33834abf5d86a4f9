/*
 * Reports a setup result: onSuccess takes an optional result and session info and may throw
 * MalformedURLException, and onError takes the error text.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo

import java.net.MalformedURLException

interface PexipSetupCallback {
    @Throws(MalformedURLException::class)
    fun onSuccess(result: String?, sessionInfo: ConferenceSessionInfo? = null)
    fun onError(result: String?)
}
