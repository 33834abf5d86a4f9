/*
 * Holds per-platform minimum feature versions and reports which features a client version falls
 * short of. load parses the string versions into ConsulVersionNumber and marks the service ready,
 * check filters the stored features for the caller's platform, and destroy clears them. Versions
 * compare by major, then minor, then patch.
 */
package gov.va.vamf.vavideoconnect.services.config

class VersionMappingService private constructor() {

    companion object {
        /**
         * Single shared instance, created on first access; the constructor is private.
         */
        val instance: VersionMappingService by lazy { VersionMappingService() }
    }

    private var consul: List<VersionAwarenessConsul<ConsulVersionNumber>>? = null


    var isReady: Boolean = false
        private set

    /**
     * An empty list keeps whatever was loaded before but still marks the service ready; a call
     * with entries replaces the whole stored list.
     */
    fun load(values: List<VersionAwarenessConsul<String>>) {
        if (values.isNotEmpty()) {
            var numbers = values.map { VersionAwarenessConsul(
                feature = it.feature,
                VVC_WEB = ConsulVersionNumber(it.VVC_WEB ?: ""),
                VVC_ANDROID = ConsulVersionNumber(it.VVC_ANDROID ?: ""),
                VVC_IOS = ConsulVersionNumber(it.VVC_IOS ?: "")
            ) }
            consul = numbers
        }
        isReady = true
    }

    fun destroy() {
        consul = null
        isReady = false
    }

    fun check(appName: AppName, appVersion: String): List<String> {
        // Pending apps get nothing reported, and a null stored list (before load or after destroy)
        // also yields an empty list.
        if (appName == AppName.PENDING) return listOf()

        val userVersion = ConsulVersionNumber(appVersion)

        // Features without a version for this app, or whose version is newer than the user's, are reported
        return consul?.filter {
            !isCurrent(userVersion, when(appName) {
                AppName.ANDROID -> it.VVC_ANDROID
                AppName.IOS -> it.VVC_IOS
                AppName.WEB -> it.VVC_WEB
                else -> null
            } ?: return@filter true)
        }?.map { it.feature } ?: listOf()
    }

    private fun isCurrent(userVersion: ConsulVersionNumber, consulVersion: ConsulVersionNumber): Boolean {
        return versionCompare(userVersion, consulVersion) >= 0
    }

    /**
     * Returns the first nonzero part comparison: user 2.1.0 against 2.3.0 gives -1 at minor, so
     * that feature is reported.
     */
    private fun versionCompare(lhs: ConsulVersionNumber, rhs: ConsulVersionNumber): Int {
        val major: Int = compare(lhs.major, rhs.major)
        if (major != 0) return major

        val minor: Int = compare(lhs.minor, rhs.minor)
        if (minor != 0) return minor

        return compare(lhs.patch, rhs.patch)
    }

    // A part of -1 on either side counts as equal
    private fun compare(lhs: Int, rhs: Int): Int {
        if (lhs == -1 || rhs == -1 || lhs == rhs) return 0
        return if (lhs < rhs) {
            -1
        } else 1
    }

}
