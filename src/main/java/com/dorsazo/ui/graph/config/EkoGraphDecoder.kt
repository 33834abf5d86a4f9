/*
 * Converts ECG and PCG samples and playback time into pixel positions on a chart grid whose big
 * and small boxes are sized from the view width and column count, and lays out each signal's
 * horizontal band in the view. resolveEkoPlot picks a layout: a 60/40 height split for the
 * audio-and-ECG mode, or equal bands of whole big boxes otherwise. Each resulting plot holds its
 * bounds, a baseline and its pixels per sample. toXCoordinate and toYCoordinate read these plots
 * back through config.plot. convertToMetalCoordinates maps view pixels into the -1..1 range with y
 * pointing up.
 */
package com.dorsazo.ui.graph.config

import com.dorsazo.ui.graph.api.EkoGraphAction
import com.dorsazo.ui.graph.api.EkoGraphDisplayMode
import com.dorsazo.ui.graph.api.EkoGraphPlot
import com.dorsazo.ui.graph.api.EkoGraphSignal
import com.dorsazo.ui.graph.api.PointF
import com.dorsazo.ui.graph.api.RectF
import com.dorsazo.ui.graph.api.SizeF
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sign

internal object EkoGraphDecoder{
    const val ecgSampleRate = 500
    const val pcgSampleRate = 4000
    const val WAV_HEADER_SIZE_BYTES = 44
    const val ECG_MILLIS_PER_BIGBOX = 200
    /**
     * Raw ECG sample value that toYCoordinate treats as one millivolt of deflection.
     */
    const val ECG_ONE_MILLI_VOLT_SIGNAL_AMPLITUDE = 9400
    private const val SMALL_BOXES_PER_BIG = 5
    private const val DEFAULT_PCG_GAIN = 10

    /**
     * Each column is one big box of five small boxes, e.g. width 1000 with 4 columns gives 1000 /
     * 4 / 5 = 50 px per small box.
     */
    fun pixelsPerSmallBox(config: EkoGraphConfiguration): Double{
        return config.viewBounds.width.toDouble() / config.columns / SMALL_BOXES_PER_BIG;
    }

    /**
     * One small box stands for 0.1 mV, so 50 px per small box gives 500 px per millivolt.
     */
    fun pixelsPerMilliVolt(config: EkoGraphConfiguration): Double{
        return pixelsPerSmallBox(config) / 0.1
    }

    /**
     * Each column spans 200 ms, so 4 columns over 1000 px is 800 ms, or 1.25 px per ms; with
     * sampleRateMillis 0.5 this returns 1 / (0.5 * 800 / 1000) = 2.5 px per sample.
     */
    fun pixelsPerSample(config: EkoGraphConfiguration, sampleRateMillis: Double): Double {
        return 1.0 / (sampleRateMillis * (config.columns * ECG_MILLIS_PER_BIGBOX) / config.viewBounds.width)
    }

    fun toXCoordinate(sampleIndex: Int, config: EkoGraphConfiguration, pixelsPerSample: Double, graphAction: EkoGraphAction, signal: EkoGraphSignal = EkoGraphSignal.ecg1, progressInMillis: Double = 0.0): Double {
        val baseValue = pixelsPerSample * sampleIndex
        val command: (Double) -> Double =
                when(graphAction){
                    // Waveform mode wraps the trace to sweep again from the left edge, e.g. sample
                    // 500 at 2.5 px per sample is 1250 % 1000 = 250.
                    EkoGraphAction.waveform -> { value -> value % config.viewBounds.width }
                    EkoGraphAction.playback -> { value ->
                        val nowCursor = millisToPixels(signal, progressInMillis, config)
                        // Playback mode scrolls the trace so the point reached at progressInMillis
                        // always sits at the horizontal centre of the view.
                        value + (config.viewBounds.width / 2) - nowCursor
                    }
                }
        return command(baseValue)
    }

    fun toYCoordinate(sample: Short, config: EkoGraphConfiguration, signal: EkoGraphSignal): Double {
        val refPlot = config.plot(signal)

        val command: (Double) -> Double =
                when(signal){
                    // PCG samples are normalised to -1..1, scaled by twice the baseline and by the
                    // PCG gain, then subtracted so positive values rise above the baseline.
                    EkoGraphSignal.pcg -> { value -> (refPlot.baseLine - ((toFloatScaled(sample) * (refPlot.baseLine * 2)).toDouble() * config.gain.pcgGain) ) }
                    else -> { value -> (refPlot.baseLine - (sample * config.gain.ecgGain) * (config.pixelsPerMilliVolt / ECG_ONE_MILLI_VOLT_SIGNAL_AMPLITUDE)) }
                }
        // For ECG with gain 1 and 500 px per mV, a sample of 9400 lands 500 px above the baseline.
        val baseValue = command(sample.toDouble())
        // Values are clamped to the plot's own band, so large samples cannot spill into a
        // neighbouring signal's band.
        return when {
            baseValue < refPlot.bounds.top -> refPlot.bounds.top.toDouble();
            baseValue > refPlot.bounds.bottom -> refPlot.bounds.bottom.toDouble();
            else -> baseValue;
        }
    }

    private fun millisToPixels(signal: EkoGraphSignal, deltaMillis: Double, config: EkoGraphConfiguration): Double {
        // Converts a time span to pixels using the plot's scale, e.g. 2.5 px per sample, rate 0.5
        // and 1000 ms give 1250 px.
        return config.plot(signal).pxPerSample * signal.sampleRateInMillis() * deltaMillis;
    }

    fun centerToMiddleBigBox(config: EkoGraphConfiguration, baseLine: Double): Double {
        val bigBoxSize = pixelsPerSmallBox(config) * SMALL_BOXES_PER_BIG
        // Rounds the baseline up to the next big-box line, e.g. box size 250 and baseline 300 give
        // ceil(1.2) = 2 and so 500.
        return bigBoxSize * ceil(baseLine/bigBoxSize).roundToInt()
    }

    private fun resolveSixtyFortyEkoPlot(config: EkoGraphConfiguration, signal: EkoGraphSignal): EkoGraphPlot{
        val height = pixelsPerSmallBox(config) * SMALL_BOXES_PER_BIG
        // Paddings are counted in big boxes.
        val topHeight = config.topPadding * height
        val bottomHeight = config.bottomPadding * height
        val availableHeight = config.viewBounds.height - (topHeight + bottomHeight)
        return when(signal){
            EkoGraphSignal.pcg -> {
                // PCG takes the lower 40% of the padded height. With height 1000, 50 px boxes and
                // one box of padding each side, it spans 590 to 950, and its centre of 770 snaps
                // to a baseline of 800.
                val from = topHeight + 0.6 * availableHeight
                val to = topHeight + availableHeight
                val centre = (to - from)/2 + from
                EkoGraphPlot(RectF(0f, from.toFloat(), config.viewBounds.width.toFloat(), to.toFloat()), centerToMiddleBigBox(config, centre), pixelsPerSample(config, signal.sampleRateInMillis()))
            }
            else -> {
                // Every other signal takes the upper 60%, e.g. 50 to 590, with centre 320 snapped
                // to 350.
                val from = 0.0 + topHeight
                val to = topHeight + 0.6 * availableHeight
                val centre = (to - from)/2 + from
                EkoGraphPlot(RectF(0f, from.toFloat(), config.viewBounds.width.toFloat(), to.toFloat()), centerToMiddleBigBox(config, centre), pixelsPerSample(config, signal.sampleRateInMillis()))
            }
        }
    }

    private fun resolveEquidistantEkoPlot(config: EkoGraphConfiguration, signal: EkoGraphSignal): EkoGraphPlot{
        val height = pixelsPerSmallBox(config) * SMALL_BOXES_PER_BIG
        val topHeight = config.topPadding * height
        val bottomHeight = config.bottomPadding * height
        val graphCount = config.displayMode.toSignals().count()
        // Height per graph in whole big boxes, e.g. (1000 - 100) / 50 / 2 graphs = 9.
        val availableHeight = floor((config.viewBounds.height - (topHeight + bottomHeight)) / height / graphCount)
        val ekoIndex = signal.toGraphIndex(config.displayMode) - 1
        // non-negative remainder of the plot height in big boxes
        val residual = availableHeight % 2.0
        val residualCompensation = if(residual !=0.0 && ((residual.sign) != (2.0.sign))) (residual + 2.0) else residual
        // An odd box count shifts every band down half a big box, so that the centres still fall
        // on big-box lines.
        val compensation = if(residualCompensation != 0.0) 0.5 else 0.0

        // With 9 boxes, compensation 0.5 and 50 px boxes, index 0 spans 75 to 525 with centre 300,
        // and index 1 starts at 525.
        val from =  (compensation + ekoIndex * availableHeight) * height + topHeight
        val to = from + (availableHeight * height)
        val centre = from + (availableHeight / 2) * height

        return EkoGraphPlot(RectF(0f, from.toFloat(), config.viewBounds.width.toFloat(), to.toFloat()), centre, pixelsPerSample(config, signal.sampleRateInMillis()))
    }

    fun resolveEkoPlot(configuration: EkoGraphConfiguration, signal: EkoGraphSignal): EkoGraphPlot{
        return when(configuration.displayMode){
            EkoGraphDisplayMode.audioAndECG -> resolveSixtyFortyEkoPlot(configuration, signal);
            else -> resolveEquidistantEkoPlot(configuration, signal);
        }
    }

    //Float representation of signed 16-bit integer datasource (range scaled from sint16 [-32768..32767] to normalized range [-1..1])
    private fun toFloatScaled(sample: Short): Float {
        // -32768 maps to -1 and 32767 to 1, while 0 maps slightly above zero (about 0.0000153)
        // because the input range is asymmetric.
        return interpolate(sample.toDouble(), fromRange = Pair(-32768.0, 32767.0), toRange = Pair(-1.0, 1.0)).toFloat();
    }

    internal fun interpolate(value: Double, fromRange: Pair<Double,Double> = Pair(-32768.0, 32767.0), toRange: Pair<Double, Double>): Double{
        val (fromLow , fromHigh) = fromRange
        val (toLow, toHigh) = toRange
        // Linear mapping: the value's fraction of the way through fromRange is applied to toRange.
        // If both ends of fromRange are equal, the division by zero yields an infinite or NaN
        // result.
        return toLow + ((value - fromLow) / (fromHigh - fromLow)) * (toHigh - toLow);
    }

    fun convertToMetalCoordinates(point: PointF, viewSize: SizeF): PointF{
        val boxSize = SizeF(1 / viewSize.width, 1 /  viewSize.height)
        var x = 2 * point.x * boxSize.width
        x -= 1
        // The y sign is flipped because view y grows downward, e.g. a 1000x500 view maps (250,
        // 125) to (-0.5, 0.5).
        var y = -2 * point.y * boxSize.height
        y += 1
        return PointF(x.toFloat(),y.toFloat())
    }
}
