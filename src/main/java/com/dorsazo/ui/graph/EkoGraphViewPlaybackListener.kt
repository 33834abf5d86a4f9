/*
 * Callbacks for playback state changes, elapsed time in milliseconds, and scroll gestures given as
 * two motion events with their distances.
 */
package com.dorsazo.ui.graph

import android.view.MotionEvent
import com.dorsazo.ui.graph.api.EkoGraphPlaybackState

interface EkoGraphViewPlaybackListener {
    fun onPlaybackStateChanged(newPlaybackState: EkoGraphPlaybackState)
    fun onProgressChanged(elapsedTimeInMillis: Double)
    fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    )
}
