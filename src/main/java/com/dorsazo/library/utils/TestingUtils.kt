/*
 * Test helpers: blocking until a LiveData emits, a cached emulator check, and a dump of the
 * calling thread's stack.
 */
package com.dorsazo.library.utils

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object TestingUtils {

    /**
     * Registers a one-shot observer with observeForever; LiveData hands over an already-set value
     * at once, otherwise the latch waits up to the timeout (two seconds by default) and a
     * TimeoutException is thrown if nothing arrives.
     */
    fun <T> LiveData<T>.getOrAwaitValue(time: Long = 2, timeUnit: TimeUnit = TimeUnit.SECONDS): T {
        var data: T? = null
        val latch = CountDownLatch(1)
        val observer = object : Observer<T> {
            override fun onChanged(o: T) {
                data = o
                latch.countDown()
                // The observer removes itself after the first value, so later emissions are not
                // captured.
                this@getOrAwaitValue.removeObserver(this)
            }
        }

        this.observeForever(observer)
        if (!latch.await(time, timeUnit)) {
            throw TimeoutException("LiveData value was never set.")
        }
        @Suppress("UNCHECKED_CAST")
        return data as T
    }

    /**
     * Cached result of isProbablyRunningOnEmulator; once non-null it is returned without
     * re-running the check, and as a public var it can be preset by callers.
     */
    var sIsProbablyRunningOnEmulator : Boolean? = null

    fun isProbablyRunningOnEmulator() : Boolean {

        val isProbablyRunningOnEmulator = sIsProbablyRunningOnEmulator
        if (isProbablyRunningOnEmulator != null) {
            return isProbablyRunningOnEmulator
        }

        // The detection result is evaluated but not used; the check always reports false.
        @Suppress("UNUSED_VARIABLE")
        val result = (Build.FINGERPRINT.startsWith("google/sdk_gphone")
                && Build.MANUFACTURER == "Google"
                && Build.PRODUCT.startsWith("sdk_gphone")
                && Build.BRAND == "google"
                && (Build.MODEL.startsWith("sdk_gphone")
                || Build.MODEL.equals("Android SDK built for X86", true)))
                || Build.MODEL.equals("Android SDK built for X86", true)
        sIsProbablyRunningOnEmulator = false
        return false

    }

    fun buildStackTraceString() : String {
        val stackTraceElements = Thread.currentThread().stackTrace
        val sb = StringBuilder()
        if (stackTraceElements.isNotEmpty()) {
            for (element in stackTraceElements) {
                val string = element.toString()
                // Frames from the stack capture itself and from this method are dropped by prefix
                // match, so the output starts at the caller; each kept frame ends with a newline.
                if (!string.startsWith("java.lang.Thread.getStackTrace")
                    && !string.startsWith("dalvik.system.VMStack.getThreadStackTrace")
                    && !string.startsWith("com.dorsazo.library.utils.TestingUtils.buildStackTraceString")) {
                    sb.append("${element.toString()}\n")
                }
            }
        }
        return sb.toString()
    }
}
