/*
 * Sends Pulse client log output to Android logcat under one tag, with each message prefixed by its
 * level.
 */
package gov.va.vamf.vavideoconnect.pulse

import android.util.Log
import gov.va.mobile.vamf.pulse.client.log.PulseLogger

class VVCPulseLogger : PulseLogger {

        companion object {
            private const val TAG = "VVCPulseLogger"
        }

        override fun debug(message: String) {
            Log.d(TAG, "DEBUG: $message")
        }

        override fun info(message: String) {
            Log.i(TAG, "INFO: $message")
        }

        override fun error(message: String) {
            Log.e(TAG, "ERROR: $message")
        }

        /**
         * Logs the message at error level, then prints the cause's stack trace to standard error;
         * a null cause adds nothing more.
         */
        override fun error(message: String, cause: Throwable?) {
            error(message)
            cause?.printStackTrace()
        }
    }
