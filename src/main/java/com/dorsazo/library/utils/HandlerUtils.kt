/*
 * Runs a runnable immediately when called on the handler's looper thread, otherwise posts it
 * there.
 */
package com.dorsazo.library.utils

import android.os.Handler
import android.os.Looper

object HandlerUtils {

    fun Handler.postIfNeeded(runnable: Runnable) {
        if (Looper.myLooper() != looper)
            post(runnable)
        else
            runnable.run()
    }
}
