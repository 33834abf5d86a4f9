/*
 * Forwards login, logout, visibility, screen, log and event calls to a Pulse client only when a
 * feature flag allows it. The flag comes from ConfigService, keyed by a string resource, and each
 * forwarding method returns the delegate so calls can be chained.
 */
package gov.va.vamf.vavideoconnect.pulse

import android.util.Log
import gov.va.mobile.vamf.pulse.client.LogLevel
import gov.va.mobile.vamf.pulse.client.Pulse
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.hilt.ResourcesProvider
import gov.va.vamf.vavideoconnect.services.config.ConfigService
import javax.inject.Inject

class PulseDelegate @Inject constructor(
    private val pulse: Pulse,
    val configService: ConfigService,
    val resourcesProvider: ResourcesProvider
) {

    companion object {
        private const val TAG = "PulseDelegate"
    }

    /**
     * This is evaluated once, when the object is built, with true passed as the default, so a
     * later flag change applies only to a new instance.
     */
    private val pulseEnabled: Boolean =
        configService.isFeatureFlagEnabled(resourcesProvider.getString(R.string.pulse_enabled_key), defaultValue = true)

    fun onLogin(jwt: String?): PulseDelegate {
        // The flag state is logged on every login, whether or not Pulse is enabled, and a null jwt
        // is passed through unchanged.
        Log.i(TAG, "Pulse is enabled = $pulseEnabled")
        if (pulseEnabled) {
            pulse.onLogin(jwt)
        }
        return this
    }

    fun onLogout(): PulseDelegate {
        if (pulseEnabled) {
            pulse.onLogout()
        }
        return this
    }

    fun onApplicationHidden(): PulseDelegate {
        if (pulseEnabled) {
            pulse.onApplicationHidden()
        }
        return this
    }

    fun onApplicationShown(): PulseDelegate {
        if (pulseEnabled) {
            pulse.onApplicationShown()
        }
        return this
    }

    fun onScreenShown(screenName: String): PulseDelegate {
        if (pulseEnabled) {
            pulse.onScreenShown(screenName)
        }
        return this
    }

    fun log(logLevel: LogLevel, message: String): PulseDelegate {
        if (pulseEnabled) {
            pulse.log(logLevel, message)
        }
        return this
    }

    fun onEvent(eventId: String): PulseDelegate {
        if (pulseEnabled) {
            pulse.onEvent(eventId)
        }
        return this
    }

}
