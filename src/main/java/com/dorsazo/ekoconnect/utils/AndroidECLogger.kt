/*
 * Sends the library's debug and error messages to Android's logcat under the caller's tag.
 */
package com.dorsazo.ekoconnect.utils

import android.util.Log

/**
 * The [ECLogger] that writes to logcat.
 */
object AndroidECLogger : ECLogger {
    override fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
