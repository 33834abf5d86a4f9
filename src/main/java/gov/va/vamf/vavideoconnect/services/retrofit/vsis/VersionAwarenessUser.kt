/*
 * User record whose uuid is fixed while name, host flag, app details and missingFeatures (empty by
 * default) can change.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.vsis

import gov.va.vamf.vavideoconnect.services.config.AppName

data class VersionAwarenessUser(

    val uuid: String,

    var name: String,
    var isHost: Boolean,
    var appName: AppName? = null,
    var appVersion: String? = null,
    var missingFeatures: List<String>? = listOf()
)
