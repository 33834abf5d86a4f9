/*
 * Lets any type expose an optional app name and version pair.
 */
package gov.va.vamf.vavideoconnect.services.retrofit.vsis

interface VsisSessionVersion {
    val appName: String?
    val appVersion: String?
}
