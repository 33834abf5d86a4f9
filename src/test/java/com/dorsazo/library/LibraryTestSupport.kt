package com.dorsazo.library

import android.app.Application
import android.content.Context
import android.os.Looper
import com.dorsazo.library.di.DaggerEkoSdkComponent
import com.dorsazo.library.utils.TestingUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The library as the SDK starts it, with its mock devices (TestingUtils' emulator switch on). */
object LibraryTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun libCore(): EDLibCore {
        TestingUtils.sIsProbablyRunningOnEmulator = true
        EDLibCore.component = DaggerEkoSdkComponent.builder().application(app).build()
        return EDLibCore.getInstance(app as Context)
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }
}
