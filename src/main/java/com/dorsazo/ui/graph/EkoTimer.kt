/*
 * Calls a supplied callback at a fixed period on a single background thread, with the period set
 * by how long samplesPerCallback samples take at sampleRate. start schedules the repeating task,
 * optionally delayed by the low watermark, and stop shuts the pool down. A later start replaces a
 * shut-down pool with a new one. manualRun hands one-off work to the same thread, or to a new
 * thread once the pool refuses it.
 */
package com.dorsazo.ui.graph

import android.os.Process
import android.util.Log
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

class EkoTimer(
    private val samplesPerCallback: Int = 16,
    private val sampleRate: Int         = 500,
    private val lowWatermarkInSamples: Int      = 0
) {
    private var threadFactory: ThreadFactory =
        ThreadFactory { runnable -> Thread(runnable, "EkoTimerThread") }
    private var threadPool: ScheduledThreadPoolExecutor = provideThreadPool(threadFactory)

    fun start(shouldDelay:Boolean = true, callback: (Int, Double) -> Unit) {
        // Callback period in milliseconds
        val callbackRate = samplesPerCallback.toDouble() / sampleRate * 1000L
        // With the default watermark of 0 there is no delay. For example, 80 samples at 500 Hz
        // is 160 ms, which is scheduled as 160000 µs.
        val startDelay   = (if (shouldDelay) lowWatermarkInSamples else 0).toDouble() / sampleRate * 1000L

        // An executor cannot be restarted after shutdown, so a fresh one is built when start
        // follows stop.
        if( threadPool.isTerminating || threadPool.isTerminated || threadPool.isShutdown) {
            threadPool = provideThreadPool(threadFactory)
        }

        threadPool.scheduleAtFixedRate(
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
                    // An exception escaping a fixed-rate task would cancel all of its later runs,
                    // so errors are logged here to keep the timer going.
                    try {
                        callback(samplesPerCallback, callbackRate)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error during pacing", e)
                    }
               },
               ((startDelay*1000).toLong()),
               ((callbackRate*1000).toLong()),
               TimeUnit.MICROSECONDS)
    }

    fun stop() {
        try {
            Log.d(TAG, "---- Shutting down timer ----")
            // shutdownNow interrupts the running callback and drops queued runs, and the wait that
            // follows is capped at 10 ms.
            threadPool.shutdownNow()
            threadPool.awaitTermination(10, TimeUnit.MILLISECONDS)
        } catch (ex: InterruptedException) {
            Log.e(TAG, "The threads ended sooner than expected, no worries", ex)
        }
    }

    fun manualRun(cmd: Runnable) {
        try {
            threadPool.execute(cmd)
        } catch (e: RejectedExecutionException) {
            Thread(cmd).start()
        }
    }

    companion object {
        const val TAG = "EkoTimer"
        private fun provideThreadPool(threadFactory: ThreadFactory) = ScheduledThreadPoolExecutor(1, threadFactory)
    }
}
