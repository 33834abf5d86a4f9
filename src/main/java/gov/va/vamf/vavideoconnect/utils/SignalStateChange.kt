/*
 * Result of one signal update: any active, any turned on or off.
 */
package gov.va.vamf.vavideoconnect.utils

data class SignalStateChange(
    var isActive: Boolean = false,
    var hasActivation: Boolean = false,
    var hasDeactivation: Boolean = false,
)
