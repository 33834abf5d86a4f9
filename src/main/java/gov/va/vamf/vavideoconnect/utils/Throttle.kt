/*
 * Rate-limits callbacks: a non-immediate next runs the callback at once only when an earlier
 * throttle window has ended, and otherwise hands it to the inherited delay. Each non-immediate
 * call starts a window of throttleTimeout milliseconds on Dispatchers.IO if none is running, and
 * the window's end sets isReleased so the following call runs directly.
 */
package gov.va.vamf.vavideoconnect.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A basic implementation of throttle and debounce.
 */
open class Throttle(private val scope: CoroutineScope): Debounce(scope) {

    var isReleased = false
    private var throttleJob: Job? = null
    var throttleTimeout: Long = 1500L

    /**
     * Will either cause an immediate action, an action once the throttle
     * period has been released, or a delayed action (per debounce).
     */
    override fun next(immediate: Boolean, callback: () -> Unit) {
        cancelDebounce()

        if (immediate) {
            // An immediate call cancels the pending work and any throttle window, then runs the
            // callback on the caller's thread.
            cancel()
            (callback.invoke())
            return
        }

        val released = synchronized(this) {
            throttle()
            // The flag is read and cleared under one lock, so each release is used by a single
            // caller.
            isReleased.also { isReleased = false }
        }

        if (released) {
            (callback)()
        }
        else {
            delay(callback)
        }
    }

    /**
     * Cancels the debounce/throttle.
     */
    override fun cancel() {
        cancelDebounce()
        cancelThrottle()
    }

    @Synchronized
    protected fun cancelThrottle() {
        throttleJob?.cancel()
        throttleJob = null
        isReleased = false
    }

    @Synchronized
    protected fun throttle() {
        if (throttleJob == null) {
            throttleJob = scope.launch(Dispatchers.IO) {
                delay(throttleTimeout)
                synchronized(this@Throttle) {
                    // The identity check keeps a cancelled or replaced job from marking a release.
                    if (throttleJob === coroutineContext[Job]) {
                        isReleased = true
                        throttleJob = null
                    }
                }
            }
        }
    }
}
