/*
 * Holds the library version string as a compile-time constant for internal use.
 */
package com.pelbefen.filter

internal object BuildConfig {
    const val VERSION = "1.3.1"
}
