/*
 * Holds the layout settings for drawing audio and ECG traces and derives pixel and time scales
 * from them through EkoGraphDecoder, which is passed this configuration. Construction starts one
 * background task for each signal of the display mode, which resolves that signal's plot into a
 * shared concurrent cache. Because of this, plot() can run on IO threads and on caller threads at
 * the same time. The derived scales are lazy, so each is computed once, on first read.
 * toGLCoordinates reuses toCanvasCoordinates and then converts the result using viewBounds.
 */
package com.dorsazo.ui.graph.config

import android.util.Log
import com.dorsazo.ui.graph.api.EkoGraphAction
import com.dorsazo.ui.graph.api.EkoGraphDisplayMode
import com.dorsazo.ui.graph.api.EkoGraphGain
import com.dorsazo.ui.graph.api.EkoGraphPlot
import com.dorsazo.ui.graph.api.EkoGraphSignal
import com.dorsazo.ui.graph.api.PointF
import com.dorsazo.ui.graph.api.SizeF
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

data class EkoGraphConfiguration(
    val graphAction: EkoGraphAction,
    val displayMode: EkoGraphDisplayMode = EkoGraphDisplayMode.audioAndECG,
    val columns: Int,
    val viewBounds: SizeF,
    val lowWatermarkInSamples: Int = DEFAULT_SAMPLES_LOW_WATERMARK,
    val gain: EkoGraphGain = EkoGraphGain(),
    val topPadding: Int = 1,
    val bottomPadding: Int = 0
) {
    companion object {
        const val TAG = "EkoGraphConfiguration"
        const val DEFAULT_SAMPLERATE_MILLIS = 0.5
        const val DEFAULT_SAMPLES_LOW_WATERMARK = 80
    }

    /**
     * This map is declared in the class body, so it is not part of the data class's equals or
     * copy. Each copy starts with an empty cache and launches its own resolution tasks.
     */
    private val plotMapCache: ConcurrentHashMap<EkoGraphSignal, EkoGraphPlot> = ConcurrentHashMap()

    init {
        Log.d(TAG, "Graph Configuration Initialization")
        // The tasks read plotMapCache, so the cache must be declared above this block. Otherwise
        // the cache would still be null when they run.
        this.displayMode.toSignals().forEach { signal ->
            CoroutineScope(Dispatchers.IO).launch {
                plot(signal)
            }
        }
    }

    /** How many pixels (points) in the graph one millivolt takes */
    val pixelsPerMilliVolt by lazy {
        EkoGraphDecoder.pixelsPerMilliVolt(this).also {
            Log.d(TAG, "pixelsPerMilliVolt $it")
        }
    }

    /** How many pixels (points) in the graph a small box takes */
    val pixelsPerSmallBox by lazy {
        EkoGraphDecoder.pixelsPerSmallBox(this).also {
            Log.d(TAG, "pixelsPerSmallBox $it")
        }
    }

    /**
     * Pixels per sample, computed with the default sample rate.
     *
     * @see EkoGraphDecoder.pixelsPerSample
     */
    val pixelsPerSample by lazy { EkoGraphDecoder.pixelsPerSample(this, DEFAULT_SAMPLERATE_MILLIS) }


    /** How many samples can be drawn on one grid */
    val plottableSamples: Double by lazy {
        // Samples here are plotted milliseconds times 0.5, so this is always half of
        // plottableMillis. For example, with 10 columns it is 5 × ECG_MILLIS_PER_BIGBOX.
        val plottableSamples = (columns * DEFAULT_SAMPLERATE_MILLIS) * EkoGraphDecoder.ECG_MILLIS_PER_BIGBOX
        Log.d(TAG, "plottableSamples $plottableSamples")
        plottableSamples
    }

    /** How many milliseconds can be drawn on one grid */
    val plottableMillis: Double by lazy {
        val plottableMillis = columns * EkoGraphDecoder.ECG_MILLIS_PER_BIGBOX
        Log.d(TAG, "plottableMillis $plottableMillis")
        plottableMillis.toDouble()
    }

    /** How many pixels (points) one millisecond takes */
    val pixelsPerMillis: Double by lazy {
        (viewBounds.width / plottableMillis).also {
            Log.d(TAG, "pixelsPerMillis $it")
        }
    }

    /** Watermark in milliseconds */
    val lowWatermarkInMillis: Double by lazy {
        (lowWatermarkInSamples / DEFAULT_SAMPLERATE_MILLIS).also {
            Log.d(TAG, "lowWatermarkInMillis $it")
        }
    }

    /** Width of the gap effect in samples, rounded to the nearest whole sample */
    val gapEffectInSamples: Int by lazy {
        // Dividing by columns × 2 cancels the columns factor, leaving ECG_MILLIS_PER_BIGBOX / 4
        // for any nonzero column count. If columns is 0, the result is NaN and roundToInt throws.
        val gapEffect = (plottableSamples / (columns * 2)).also {
            Log.d(TAG, "gapEffectInSamples $it")
        }.roundToInt()
        gapEffect
    }

    /**
     * Returns the plot for the given signal, resolving and caching it on first use.
     */
    internal fun plot(signal: EkoGraphSignal): EkoGraphPlot {
        // On a miss, the plot is resolved through the decoder and stored. Later calls return the
        // stored instance.
        var plot = plotMapCache[signal]
        if (null == plot) {
            plot = EkoGraphDecoder.resolveEkoPlot(this, signal)
            // Both corners are used only in the debug log below.
            val topLeft = EkoGraphDecoder.convertToMetalCoordinates(PointF(plot.bounds.left, plot.bounds.top), viewBounds)
            val bottomRight = EkoGraphDecoder.convertToMetalCoordinates(PointF(plot.bounds.right, plot.bounds.bottom), viewBounds)
            Log.d(TAG, "$signal $viewBounds $plot $topLeft $bottomRight")

            plotMapCache[signal] = plot
        }

        return plot
    }

    fun toCanvasCoordinates(sample: Short, index: Int, signal: EkoGraphSignal, graphAction: EkoGraphAction, progressInMillis: Double = 0.0): PointF {
        // x depends only on the index, the pixels per sample, the action and the progress. The
        // graphAction passed here is used instead of the configuration's own.
        val xCoordinate = EkoGraphDecoder.toXCoordinate(index, this, pixelsPerSample, graphAction = graphAction, progressInMillis = progressInMillis)
        // y depends on the sample value and the signal.
        val yCoordinate = EkoGraphDecoder.toYCoordinate(sample, this, signal)
        return PointF(xCoordinate.toFloat(), yCoordinate.toFloat())
    }

    /**
     * The canvas point is converted against viewBounds, the same bounds used when plots are
     * logged.
     */
    fun toGLCoordinates(sample: Short, index: Int, signal: EkoGraphSignal, graphAction: EkoGraphAction, progressInMillis: Double = 0.0): PointF {
        return toCanvasCoordinates(sample, index, signal, graphAction, progressInMillis).let { canvasCoordiantes ->
            EkoGraphDecoder.convertToMetalCoordinates(canvasCoordiantes, viewBounds)
        }
    }

}
