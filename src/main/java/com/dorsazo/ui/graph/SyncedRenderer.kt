/*
 * Runs doFrame once per display frame through Choreographer. It passes the sample rate in samples
 * per millisecond and a point count derived from the time since the previous frame. Each callback
 * re-posts itself, so frames keep coming until stop removes the pending one.
 */
package com.dorsazo.ui.graph

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlin.math.ceil
import kotlin.math.roundToInt

class SyncedRenderer (
    val samplesPerCallback:Int = 14,
    val sampleRate: Int = 500,
    val doFrame: (Double, Int) -> Unit
) {
    private var initialTimestamp: Double = 0.0
    private var myHandler: Handler = Handler(Looper.getMainLooper())
    private var callback: Choreographer.FrameCallback = Choreographer.FrameCallback{ timestamp: Long ->

    }
    private var callbackRunnable: Runnable = Runnable {

    }

    fun start() {
        initialTimestamp = 0.0
        // Create the Choreographer frame callback to sync with refresh rate
        callback = Choreographer.FrameCallback{ timestamp: Long ->
            val frameTime = timestamp / 1000000.0

            // start zeroes initialTimestamp, so the first frame only records its time and reports
            // 0 points; after that, the field holds the previous frame's time.
            if (initialTimestamp == 0.0) {
                initialTimestamp = frameTime
            }

            val elapsedTimeInMilliseconds: Double = frameTime - initialTimestamp
            // A 16.7 ms frame at 500 Hz gives ceil(16.7) = 17, times 0.5 samples per ms, times
            // 0.6, which is 5.1 and rounds to 5 points.
            val pointsToRender = ceil(elapsedTimeInMilliseconds)*(sampleRate/1000.0)*0.6

            doFrame(
                (sampleRate/1000.0),
                pointsToRender.roundToInt()
            )

            initialTimestamp = frameTime
            // Post another frame callback
            Choreographer.getInstance().postFrameCallback(callback)
        }

        Choreographer.getInstance().postFrameCallback(callback)
    }

    fun stop() {
        // Remove the frame callback to stop rendering
        myHandler.removeCallbacks(callbackRunnable)
        Choreographer.getInstance().removeFrameCallback(callback)
    }
}
