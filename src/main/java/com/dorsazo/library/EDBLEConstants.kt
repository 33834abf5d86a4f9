package com.dorsazo.library

/**
 * Preference keys of the library's filter settings. Callers reach a key through [get], so the
 * names stay in one place. Each key is its constant's own name under the library's package, so
 * a setting is written and read back under the same key.
 */
object EDBLEConstants {
    const val PREFS_MAIN60_ENABLED = "PREFS_MAIN60_ENABLED"
    const val PREFS_FILTER_ENABLED = "PREFS_FILTER_ENABLED"

    @JvmStatic
    fun get(key: String): String = "com.dorsazo.library.$key"
}
