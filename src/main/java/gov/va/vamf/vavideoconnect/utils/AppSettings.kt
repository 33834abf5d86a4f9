package gov.va.vamf.vavideoconnect.utils

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Settings read from JVM system properties, so that a run can point the app at other servers
 * (the tests and the start point them at the stand-ins on this machine). Without a setting every
 * value stays the one the code names.
 */
object AppSettings {

    /**
     * [url] with its scheme, host and port replaced by the setting "vvc.host.<host of url>"
     * (e.g. vvc.host.veteran.apps.va.gov=http://127.0.0.1:8080); path and query are kept.
     */
    fun url(url: String): String {
        val host = url.toHttpUrlOrNull()?.host ?: return url
        val target = System.getProperty("vvc.host.$host") ?: return url
        return target.trimEnd('/') + url.substringAfter("://").removePrefix(host)
    }

    /** The setting "vvc.<name>", empty when it is not set. */
    fun value(name: String): String = System.getProperty("vvc.$name") ?: ""
}
