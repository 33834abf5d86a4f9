/*
 * Rate-limits callbacks. The first call while idle, or any immediate call, runs at once and marks
 * the throttle active. Later calls restart an activity timer and go through the Throttle base's
 * throttle and isReleased state, then either run now or are deferred with delay. cancel clears all
 * pending jobs and returns to idle.
 */
package gov.va.vamf.vavideoconnect.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActivityThrottle(private val scope: CoroutineScope): Throttle(scope) {

    override fun getScope(): CoroutineScope = scope

    private var activityJob: Job? = null

    /**
     * Volatile because the activity job resets it on an IO thread while next reads it on the
     * caller's thread.
     */
    @Volatile
    private var isActive: Boolean = false

    var activityTimeout: Long = 2000L

    override fun next(immediate: Boolean, callback: () -> Unit) {
        cancelDebounce()

        // The immediate branch sets isActive without starting the timer, so the flag stays set
        // until a later non-immediate call schedules its reset or cancel clears it. Example with
        // activityTimeout 2000: a call at 0 ms runs at once, and a call at 500 ms starts the
        // timer, so isActive clears at 2500 ms unless another call comes first.
        if (!isActive || immediate) {
            isActive = true
            cancelThrottle()
            callback()
        } else {
            activity()
            throttle()
            if (isReleased) {
                isReleased = false
                callback()
            } else {
                delay(callback)
            }
        }
    }

    override fun cancel() {
        cancelDebounce()
        cancelThrottle()
        cancelActivity()
    }

    private fun cancelActivity() {
        activityJob?.apply {
            cancel()
        }
        activityJob = null
        isActive = false
    }

    private fun activity() {
        activityJob?.apply { cancel() }
        // Each busy call cancels and relaunches this job, so the active period ends only after a
        // quiet gap of activityTimeout.
        activityJob = scope.launch(Dispatchers.IO) {
            delay(activityTimeout)
            isActive = false
        }
    }
}
