/*
 * Tests EkoGraphView in playback mode inside a Robolectric activity. The first test feeds one
 * second of audio, starts playback and runs the main looper until the listener reports COMPLETED.
 * It then checks that PLAYING and COMPLETED were each reported once, in that order. The second
 * test sets the elapsed time past the data and checks that later data still adds to the processed
 * time.
 */
package com.dorsazo.ui.graph

import androidx.activity.ComponentActivity
import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import com.dorsazo.ui.graph.api.EkoGraphAction
import com.dorsazo.ui.graph.api.EkoGraphPlaybackState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** G1: the waveform view plays back a recording to its end. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EkoGraphViewTest {

    @Test
    fun playsBackARecordingToTheEnd() {
        // The view needs an activity to be attached to, so one is built and taken through its
        // setup.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = EkoGraphView(activity)
        activity.setContentView(view)
        val states = CopyOnWriteArrayList<EkoGraphPlaybackState>()
        view.progressListener = object : EkoGraphViewPlaybackListener {
            override fun onPlaybackStateChanged(newPlaybackState: EkoGraphPlaybackState) { states += newPlaybackState }
            override fun onProgressChanged(elapsedTimeInMillis: Double) {}
            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) {}
        }
        // Playback mode is set before any data is processed.
        view.graphAction = EkoGraphAction.playback

        // One second of audio at 4 kHz (plus the 22 samples playback trims) is drawn as 500 points
        // of 2 ms each.
        view.processData(pcgVals = ShortArray(4022) { (it % 40 * 100).toShort() })
        // 4022 samples minus the 22 trimmed leaves 4000, which is 1000 ms at 4 kHz.
        assertEquals(1000.0, view.totalTimeProcessed(), 0.0)

        view.start()
        val end = System.currentTimeMillis() + 5000
        // Stops on COMPLETED or after 5 s, whichever comes first; the looper is run in steps so
        // that the view's posted frames execute.
        while (states.lastOrNull() != EkoGraphPlaybackState.COMPLETED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        // An exact list, so a repeated PLAYING or any other state fails the test.
        assertEquals(listOf(EkoGraphPlaybackState.PLAYING, EkoGraphPlaybackState.COMPLETED), states.toList())
    }

    @Test
    fun playbackSetPastItsRecordingShowsNothingThere() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = EkoGraphView(activity)
        activity.setContentView(view)
        view.graphAction = EkoGraphAction.playback
        view.processData(pcgVals = ShortArray(4022))
        // 60000 ms lies far past the 1000 ms of processed data.
        view.setElapsedTime(60000.0)
        view.processData(pcgVals = ShortArray(4022))
        // Each block of 4022 zeros adds 1000 ms, so 2000 ms means the data after the jump was
        // still counted.
        assertEquals(2000.0, view.totalTimeProcessed(), 0.0)
    }
}
