/*
 * Holds an app's name, version and missing features, defaulting to an unknown app, and compares
 * all three for equality.
 */
package gov.va.vamf.vavideoconnect.data.model

import gov.va.vamf.vavideoconnect.services.config.AppName

data class VersionInformation(
        val appName: AppName = AppName.UNKNOWN,
        val appVersion: String = "",
        val missingFeatures: List<String> = listOf()
) {
    override fun equals(other: Any?): Boolean {
        if (other is VersionInformation) {
            // The smart cast makes this call the VersionInformation overload below rather than
            // recursing.
            return equals(other)
        }
        return false
    }

    fun equals(other: VersionInformation): Boolean {
        return appName == other.appName && appVersion == other.appVersion &&
                missingFeatures == other.missingFeatures
    }

    override fun hashCode(): Int {
        // Hashes the same three fields that equals compares.
        return (appName.hashCode() * 31 + appVersion.hashCode()) * 31 + missingFeatures.hashCode()
    }
}
