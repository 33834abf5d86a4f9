/*
 * Runs a callback only after calls stop. Each next cancels the pending job, then runs the callback
 * at once if immediate, or schedules it after delayTimeout milliseconds. Subclasses reuse the
 * pending-job handling through the protected cancelDebounce and delay, and may supply the scope by
 * overriding getScope.
 */
package gov.va.vamf.vavideoconnect.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class Debounce(private val scope: CoroutineScope) {
    open fun getScope(): CoroutineScope = scope

    private var delayJob: Job? = null
    var delayTimeout: Long = 750L

    open fun next(immediate: Boolean, callback: () -> Unit) {
        // Example with the default 750: calls at 0, 300 and 600 ms leave only the last callback,
        // which fires at 1350 ms.
        cancel()
        if (immediate) {
            callback()
        } else {
            delay(callback)
        }
    }

    open fun cancel() {
        cancelDebounce()
    }

    protected fun cancelDebounce() {
        delayJob?.apply {
            cancel()
        }
        delayJob = null
    }

    protected fun delay(callback: () -> Unit) {
        // The callback runs on the main thread, where it may touch the views.
        delayJob = getScope().launch(Dispatchers.Main) {
            // Cancelling delayJob during this wait stops the callback from ever running.
            delay(delayTimeout)
            callback()
        }
    }
}
