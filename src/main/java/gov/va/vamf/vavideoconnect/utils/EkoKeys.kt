package gov.va.vamf.vavideoconnect.utils

/**
 * The stethoscope cloud API key and secret. They are not kept in the source: each is read from a
 * setting (vvc.eko.key, vvc.eko.secret) and is empty without one.
 */
object EkoKeys {
    val key: String get() = AppSettings.value("eko.key")
    val secret: String get() = AppSettings.value("eko.secret")
}
