/*
 * Hosts a GL-backed chart of PCG audio and ECG leads inside a ConstraintLayout and drives it from
 * a timer, touch panning and the host lifecycle. Every setting change becomes a new immutable
 * plotConfig whose setter pushes it into the GLGraphView viewport and posts label, watermark and
 * playback-line layout to the UI thread. Live "waveform" mode only accepts data while PLAYING and
 * follows the timer's clock. "Playback" mode instead advances or pans progressInMillis across
 * buffered samples until the end, reporting progress and state to progressListener. The view
 * registers itself as a lifecycle observer of the nearest Activity while attached, forwarding
 * pause and resume to the GL surface.
 */
package com.dorsazo.ui.graph

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dorsazo.ui.graph.api.EkoGraphAction
import com.dorsazo.ui.graph.api.EkoGraphDisplayMode
import com.dorsazo.ui.graph.api.EkoGraphPlaybackState
import com.dorsazo.ui.graph.api.EkoGraphSignal
import com.dorsazo.ui.graph.api.EkoMainsFilterLabel
import com.dorsazo.ui.graph.api.SizeF
import com.dorsazo.ui.graph.config.EkoGraphConfiguration
import com.dorsazo.ui.graph.gl.GLGraphView
import com.dorsazo.ui.graph.util.EkoSyncedDownsampler
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlin.properties.Delegates

class EkoGraphView : ConstraintLayout, DefaultLifecycleObserver {

    /**
     * Shared by every instance of the view, so signalInfoTextHeight holds whichever instance
     * measured its label last.
     */
    companion object {
        const val TAG = "EkoGraphView"
        const val DEFAULT_COLUMNS = 16
        /**
         * Throws if read before configureTopLabelVisibility has run once.
         */
        var signalInfoTextHeight: Int by Delegates.notNull()
        /**
         * With PCG_TO_ECG_RATIO these set the live-mode overflow threshold in checkBufferOverflow:
         * 2000 / 8 = 250, divided by 0.5 gives 500.
         */
        const val MAX_PCG_SAMPLES = 2000
        const val PCG_TO_ECG_RATIO = 8

        const val DEFAULT_HANDLE_LABEL_VALUE = false
    }

    private lateinit var _graphView: GLGraphView
    private lateinit var playbackLineView: EkoGraphPlaybackLine

    var progressListener: EkoGraphViewPlaybackListener? = null

    private var showFilterWhilePlayingOnly: Boolean = false
        set(value) {
            Log.d(TAG, "set show filter while playing flag to $value")
            field = value
            invalidate()
        }

    var showPlaybackLine: Boolean = false
        set(value) {
            field = value
            setupPlaybackLine(value)
        }

    /**
     * Posts go to the looper of the constructing thread, falling back to the main looper when that
     * thread has none.
     */
    private val uiThread: Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private lateinit var signalInfoText: ImageView
    private lateinit var poweredByWatermark: ImageView

    /**
     * Replaced on each start() by provideEkoTimer; the default instance only serves manualRun
     * calls before that.
     */
    private var ekoTimer = EkoTimer()

    /**
     * Notifies the listener on every assignment, including repeats of the same state.
     */
    private var playbackState: EkoGraphPlaybackState = EkoGraphPlaybackState.UNKNOWN
        set(value) {
            field = value
            progressListener?.onPlaybackStateChanged(value)
        }

    private val ekoSyncedDownsampler = EkoSyncedDownsampler()

    var mainsFilterLabelText: EkoMainsFilterLabel = EkoMainsFilterLabel.sixty
        set(value) {
            field = value
            configureTopLabelContent()
            invalidate()
        }

    /**
     * Lets only one padding update at a time write plotConfig back from setupPoweredBy or
     * configureTopLabelVisibility.
     */
    private val configMutex = AtomicBoolean(true)

    /**
     * Starts at 1x1 bounds; real bounds arrive in onSizeChanged.
     */
    @Volatile private var plotConfig: EkoGraphConfiguration = EkoGraphConfiguration(
            EkoGraphAction.waveform,
            EkoGraphDisplayMode.audioOnly,
            DEFAULT_COLUMNS,
            viewBounds = SizeF(1f , 1f))
        set(value) {
            field = value
            // Live mode clears the GL buffers and restarts the viewport at time 0, while playback
            // keeps its data and repositions at the current progress.
            ekoTimer.manualRun {
                if (plotConfig.graphAction == EkoGraphAction.waveform) {
                    Log.d(TAG, "force update Live Viewport now")
                    _graphView.reset(value, false)
                    _graphView.updateLiveViewport(0, value)
                } else {
                    _graphView.updateDisplayViewport(progressInMillis, value)
                }
                // The posted block can assign plotConfig again for padding, which re-enters this
                // setter; it settles once both paddings match.
                uiThread.post {
                    // While PLAYING the timer callback renders frames, so a render is requested
                    // here only when the timer is not driving them.
                    if (playbackState != EkoGraphPlaybackState.PLAYING) {
                        _graphView.requestRender(value)
                    }
                    configureTopLabelVisibility()
                    setupPoweredBy(poweredByWatermark)
                    setupPlaybackLine(showPlaybackLine)

                    invalidate()
                }
            }
        }

    var graphAction: EkoGraphAction = EkoGraphAction.waveform
        set(graphAction) {
            field = graphAction
            plotConfig = plotConfig.copy(graphAction = graphAction)
        }

    var displayMode: EkoGraphDisplayMode = EkoGraphDisplayMode.audioOnly
        set(value) {
            Log.d(TAG, "set display mode to $value")
            field = value
            plotConfig = plotConfig.copy(displayMode = value)
        }

    /**
     * Changing the column count updates the grid overlay and the GL configuration together so both
     * draw the same number of big boxes.
     */
    private var horizontalBigBoxes: Int = DEFAULT_COLUMNS
        set(value) {
            field = value
            gridView.columns = value
            plotConfig = plotConfig.copy(columns = value)
            invalidate()
        }

    var displayScaleLabels: Boolean = true
        set(value) {
            field = value
            configureTopLabelVisibility()
        }

    internal lateinit var gridView: EkoGraphGrid

    /**
     * In waveform mode only the value changes; the viewport, listener and render are driven only
     * in playback.
     */
    private var progressInMillis: Double = 0.0
        set(value) {
            field = value
            if (graphAction == EkoGraphAction.playback) {
                _graphView.updateDisplayViewport(progressInMillis, plotConfig)
                progressListener?.onProgressChanged(value)

                //update the GLGraph
                uiThread.post { _graphView.requestRender(plotConfig) }
            }
        }

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {

        // Panning moves playback progress by the dragged distance converted to time.
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {

            if (graphAction == EkoGraphAction.waveform) {
                Log.d(TAG, "Panning not available when live-streaming")
                return true
            } else {
                Log.d(TAG, "move $distanceX pixels")

                val totalTimeProcessedInMillis = _graphView.getTotalMillisTimeInDS(plotConfig)

                // Converts pixels to milliseconds, e.g. a 50 px drag at 0.5 px/ms moves progress
                // by 100 ms.
                val delta = distanceX / plotConfig.pixelsPerMillis
                // Moves that would land at or below 0 or past the buffered end are ignored
                // entirely rather than clamped.
                if (progressInMillis + delta > 0 && progressInMillis + delta <= totalTimeProcessedInMillis) {
                    progressInMillis += delta

                    if (progressInMillis < totalTimeProcessedInMillis) {
                        if (playbackState != EkoGraphPlaybackState.PLAYING) {
                            // Scrolling back from the end turns a finished playback into PAUSED so
                            // start() resumes from here instead of rewinding to 0.
                            if (playbackState == EkoGraphPlaybackState.COMPLETED) {
                                playbackState = EkoGraphPlaybackState.PAUSED
                            }
                        }
                    }
                }
                // The listener is told of every scroll in playback mode, even ones rejected by the
                // bounds check.
                progressListener?.onScroll(e1, e2, distanceX, distanceY) //bubble event up

                return true
            }
        }
    }

    private val gestureDetector = GestureDetectorCompat(context, gestureListener)


    /**
     * Both constructors run init, which inflates the layout before any property setter touches the
     * child views.
     */
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // The child lookups must precede the plotConfig assignment below, because its setter calls
        // _graphView.
        LayoutInflater.from(context).inflate(R.layout.eko_graph_view, this, true)

        signalInfoText = findViewById(R.id.signalInfoText)
        poweredByWatermark = findViewById(R.id.poweredByWatermark)
        gridView = findViewById(R.id.ekoGridView)
        _graphView = findViewById(R.id.glGraphView)
        playbackLineView = findViewById(R.id.playbackLineView)

        Log.d(TAG, "init: view size = $width x $height")

        // width and height are still 0 here, so the bounds stay 1x1 until onSizeChanged.
        plotConfig = EkoGraphConfiguration(
                graphAction,
                displayMode,
                horizontalBigBoxes,
                SizeF(1f , 1f))

        // Attribute setters run after the views are bound, since horizontalBigBoxes writes
        // gridView.columns.
        if (attrs != null) {
            initAttributes(attrs)
        }
    }

    /**
     * accept incoming PCG and ECG data => downsample PCG then pass on to GLGraphView for plotting
     */
    fun processData(pcgVals: ShortArray? = null,
                    ecgVals: ShortArray? = null,
                    ecgLead2Vals: ShortArray? = null,
                    ecgLead3Vals: ShortArray? = null) {

        // Live samples arriving while not PLAYING are dropped, not queued.
        if (graphAction == EkoGraphAction.waveform) {

            if (playbackState != EkoGraphPlaybackState.PLAYING) {
                return
            }

            checkBufferOverflow()
        } else {
            Log.d(TAG, "inserting playback samples ${pcgVals?.size} ${ecgVals?.size}")
        }

        // The signal set is taken from audioAndThreeLeadECG, not from the current displayMode, so
        // every non-null array whose signal it contains is fed.
        val drawableSignals = EkoGraphDisplayMode.audioAndThreeLeadECG.toSignals()

        //send data through downsampler
        if (drawableSignals.contains(EkoGraphSignal.pcg) && pcgVals != null) {
            // In playback the first 21 samples and the last one are cut: 100 samples keep indices
            // 21 to 98, 78 values; arrays shorter than 22 make copyOfRange throw.
            val pcgValsClipped = if (graphAction == EkoGraphAction.playback) {
                pcgVals.copyOfRange(21, pcgVals.size - 1)
            } else {
                pcgVals
            }

            // Only PCG goes through the downsampler; samples it answers with null are discarded,
            // so the fed list can be shorter than the input.
            val downsampled: List<Short> = pcgValsClipped.map {
                ekoSyncedDownsampler.downsample(it)
            }.filterNotNull()

            _graphView.feed(downsampled, EkoGraphSignal.pcg)
        }

        if (drawableSignals.contains(EkoGraphSignal.ecg1) && ecgVals != null) {
            val ecgValsClipped = if (graphAction == EkoGraphAction.playback) {
                ecgVals.copyOfRange(21, ecgVals.size - 1)
            } else {
                ecgVals
            }
            _graphView.feed(ecgValsClipped, EkoGraphSignal.ecg1)
        }

        if (drawableSignals.contains(EkoGraphSignal.ecg2) && ecgLead2Vals != null) {
            val ecgLead2ValsClipped = if (graphAction == EkoGraphAction.playback) {
                ecgLead2Vals.copyOfRange(21, ecgLead2Vals.size - 1)
            } else {
                ecgLead2Vals
            }
            _graphView.feed(ecgLead2ValsClipped, EkoGraphSignal.ecg2)
        }

        if (drawableSignals.contains(EkoGraphSignal.ecg3) && ecgLead3Vals != null) {
            val ecgLead3ValsClipped = if (graphAction == EkoGraphAction.playback) {
                ecgLead3Vals.copyOfRange(21, ecgLead3Vals.size - 1)
            } else {
                ecgLead3Vals
            }
            _graphView.feed(ecgLead3ValsClipped, EkoGraphSignal.ecg3)
        }

        // Playback data can extend the buffer, so the viewport is recomputed at the unchanged
        // progress and a frame is posted.
        if (graphAction == EkoGraphAction.playback) {
            _graphView.updateDisplayViewport(progressInMillis, plotConfig)

            Log.d(TAG, "total time is ${totalTimeProcessed()} seconds")

            uiThread.post { _graphView.requestRender(plotConfig) } //trigger frame update
        }

    }

    /**
     * Only called for live data while PLAYING.
     */
    private fun checkBufferOverflow() {
        //buffer overflow prevention/occurs when no data is consumed i.e. when live-streaming is paused but data is continuously fed into buffer
        val totalMillisTime = _graphView.getTotalMillisTimeInDS(plotConfig)
        // 2000 / 8 is integer arithmetic, giving 250 before the double division below.
        val bufferCapacityInSeconds = MAX_PCG_SAMPLES / PCG_TO_ECG_RATIO

        // With the constants above, more than 500 ms of accumulated time discards the whole GL
        // buffer rather than trimming it.
        if (graphAction == EkoGraphAction.waveform &&
                totalMillisTime > bufferCapacityInSeconds / 0.5) {

            Log.w(TAG,  "Total Time Accumulated in waveform is $totalMillisTime : dropping entire queues due to overflow")

            _graphView.reset(plotConfig, false)
        }
    }

    /**
     * Clears downsampler state at once, then resets the GL buffers and viewport through the
     * timer's manualRun and posts one frame.
     */
    fun reset() {

        ekoSyncedDownsampler.reset()

        ekoTimer.manualRun {

            _graphView.reset(plotConfig, true)

            if (plotConfig.graphAction == EkoGraphAction.waveform) {
                _graphView.updateLiveViewport(0, plotConfig)
            } else {
                _graphView.updateDisplayViewport(progressInMillis, plotConfig)
            }

            uiThread.post {
                _graphView.requestRender(plotConfig)
            }
        }
    }

    /**
     * Assigning progressInMillis already updates a playback viewport through its setter; the block
     * below repeats that and posts a render.
     */
    fun restart() {
        ekoSyncedDownsampler.reset()

        progressInMillis = 0.0

        //update the GlGraph
        ekoTimer.manualRun {
            if (plotConfig.graphAction != EkoGraphAction.waveform) {
                _graphView.updateDisplayViewport(progressInMillis, plotConfig)
                uiThread.post { _graphView.requestRender(plotConfig) }
            }
        }
    }

    /**
     * Defaults: filter label not tied to playing, 16 columns, display mode 0 and mains label 60.
     */
    private fun initAttributes(attrs: AttributeSet) {
        // The TypedArray is read here and not recycled.
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.EkoGraphView, 0, 0)
        showFilterWhilePlayingOnly = ta.getBoolean(R.styleable.EkoGraphView_showFilterWhilePlayingOnly, DEFAULT_HANDLE_LABEL_VALUE)
        horizontalBigBoxes = ta.getInt(R.styleable.EkoGraphView_horizontalBigBoxes, DEFAULT_COLUMNS)

        displayMode = EkoGraphDisplayMode.fromInt(ta.getInt(R.styleable.EkoGraphView_displayMode, 0))
        mainsFilterLabelText = EkoMainsFilterLabel.fromInt(ta.getInt(R.styleable.EkoGraphView_mainsFilterLabelText, 60))
    }

    /**
     * Reports true only when the named class can be loaded; any Throwable during lookup yields
     * false.
     */
    private fun isEkoConnect(): Boolean {
        return try {
            Log.d(TAG, "Detected EkoConnect SDK ${Class.forName("com.dorsazo.ekoconnect.EkoConnect").name}")
            true
        } catch (e: Throwable) {
            false
        }
    }


    /**
     * Also rescales the watermark to the grid and writes bottomPadding into plotConfig, which
     * re-enters the plotConfig setter.
     */
    private fun setupPoweredBy(poweredByWatermark: ImageView) {
        val ekoConnect = isEkoConnect()

        //only show the watermark when running embedded in EkoConnect
        poweredByWatermark.visibility = if (ekoConnect) VISIBLE else GONE

        val tintColor = ContextCompat.getColor(poweredByWatermark.context, R.color.svg_tint)

        poweredByWatermark.imageTintList = ColorStateList.valueOf(tintColor)

        labelConstraints(R.drawable.ic_powerdbyeko, poweredByWatermark)

        // Each new plotConfig posts this layout again, so it is set only when the padding changes.
        val bottomPadding = if (poweredByWatermark.visibility == VISIBLE) 1 else 0
        // The padding is 1 when the watermark shows and 0 otherwise; compareAndSet fails if
        // another update holds the flag, skipping this write.
        val successfulConfigMutex = plotConfig.bottomPadding != bottomPadding && configMutex.compareAndSet(true, false)
        if (successfulConfigMutex) {
            plotConfig = plotConfig.copy(bottomPadding = bottomPadding)

            configMutex.set(true)
        }
    }

    /**
     * Total time in millis covered by the samples currently in the buffer
     */
    fun totalTimeProcessed(): Double {
        return _graphView.getTotalMillisTimeInDS(plotConfig)
    }

    /**
     * No effect while already PLAYING; a COMPLETED playback restarts from 0, any other state
     * resumes at the current progress.
     */
    fun start() {
        if (playbackState != EkoGraphPlaybackState.PLAYING) {

            if (playbackState == EkoGraphPlaybackState.COMPLETED) {
                //then we are restarting from the beginning (= 0.0)
                progressInMillis = 0.0
            }

            // A fresh timer per start, matched to the current action; the previous one is not
            // stopped here.
            ekoTimer = provideEkoTimer(plotConfig)

            ekoTimer.start { time_ms, delta_ms ->

                val total_time_ms = _graphView.getTotalMillisTimeInDS(plotConfig)

                when (graphAction) {
                    EkoGraphAction.waveform -> {
                        // Live mode scrolls by the timer's elapsed time_ms and renders on each
                        // tick.
                        _graphView.updateLiveViewport(time_ms, plotConfig)
                        _graphView.requestRender(plotConfig)
                    }
                    EkoGraphAction.playback -> {
                        // if our next timer cycle's update would seek past where we have data
                        // stop at the end of the buffer
                        if (progressInMillis + delta_ms > total_time_ms) {
                            progressInMillis = total_time_ms
                            playbackState = EkoGraphPlaybackState.COMPLETED
                            ekoTimer.stop()
                        } else {
                            // otherwise increment that number by delta_ms
                            progressInMillis += delta_ms
                        }
                    }
                    else -> {
                        //nothing to update for other actions
                    }
                }
            }

            // Set after the timer is started, so the first tick may still see the previous state.
            playbackState = EkoGraphPlaybackState.PLAYING //resume

            if (showFilterWhilePlayingOnly) {
                displayScaleLabels = true
            }
        }
    }

    /**
     * Always stops the timer and marks PAUSED, whatever the previous state.
     */
    fun pause() {
        if (showFilterWhilePlayingOnly) {
            displayScaleLabels = false
        }

        ekoTimer.stop()

        playbackState = EkoGraphPlaybackState.PAUSED

        // Pausing live mode drops buffered samples and downsampler state so resumed streaming
        // starts empty; one frame shows the cleared graph.
        if (graphAction == EkoGraphAction.waveform) {
            ekoSyncedDownsampler.reset()
            _graphView.reset(plotConfig, false)

            //pause live-streaming
            _graphView.requestRender(plotConfig)
        }
    }

    /**
     * Any PAUSED state, whether from onDetachedFromWindow or an explicit pause(), resumes on
     * attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (playbackState == EkoGraphPlaybackState.PAUSED) {
            start()
        }

        (context.nearestActivity() as LifecycleOwner?)?.let { activity ->
            activity.lifecycle.addObserver(this)
        }
    }

    /**
     * Pausing on detach sets PAUSED, which makes a later attach resume playback.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (playbackState == EkoGraphPlaybackState.PLAYING) {
            pause()
        }

        (context.nearestActivity() as LifecycleOwner?)?.let { activity ->
            activity.lifecycle.removeObserver(this)
        }

    }

    /**
     * Every event goes to the gesture detector and is always reported as consumed.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let { gestureDetector.onTouchEvent(event) }
        return true
    }

    /**
     * Returning true steals all touches from child views so this view's gesture handling receives
     * them.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val tint = poweredByWatermark.imageTintList
        super.onDraw(canvas)
    }

    /**
     * Goes through the progressInMillis setter, so in playback it moves the viewport, notifies the
     * listener and posts a frame.
     */
    fun setElapsedTime(elapsedTimeInMillis: Double) {
        progressInMillis = elapsedTimeInMillis
    }

    private fun hideFilterLabel() {
        signalInfoText.visibility = GONE
    }

    private fun showFilterLabel() {
        signalInfoText.visibility = VISIBLE
    }

    /**
     * This is where the GL configuration gets the real pixel bounds that pixels-per-millis and box
     * sizes depend on.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {

        Log.d(TAG, "-----onSizeChanged------")

        plotConfig = plotConfig.copy(
                viewBounds = SizeF(w.toFloat(), h.toFloat())
        )


        when (graphAction) {
            EkoGraphAction.playback -> _graphView.updateDisplayViewport(progressInMillis, plotConfig)
            else -> _graphView.updateLiveViewport(0, plotConfig)
        }

        uiThread.post {
            setupPoweredBy(poweredByWatermark)
            _graphView.requestRender(plotConfig)
        }
    }

    /**
     * The tint comes from the svg_tint color; the drawable used is the same whatever
     * mainsFilterLabelText holds.
     */
    private fun configureTopLabelContent() {

        val tintColor = ContextCompat.getColor(context, R.color.svg_tint)

        signalInfoText.imageTintList = ColorStateList.valueOf(tintColor)

        val mainsFilterResource = R.drawable.ic_mv_none_filter

        labelConstraints(mainsFilterResource, signalInfoText)
    }

    /**
     * Sizes a label image from the grid: with 10 px per small box the label is 50 px tall with 20
     * px side padding, and the image is scaled by two small boxes over its intrinsic height.
     */
    private fun labelConstraints(resource: Int, imageView: ImageView) {
        val oneToOne = plotConfig.pixelsPerSmallBox * 2
        val oneToOneSquare = oneToOne.toInt()
        val pixelsPerEMovementLabelHeight = (5 * plotConfig.pixelsPerSmallBox).toInt()

        // Throws if the resource cannot be loaded.
        var drawable = ContextCompat.getDrawable(context, resource)!!
        val oneToOneDrawableResource = oneToOne / drawable.intrinsicHeight

        val oneToOneLayoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
        oneToOneLayoutParams.setMargins(0, 0, 0, 0)
        oneToOneLayoutParams.height = pixelsPerEMovementLabelHeight


        val knownOneToOneBox: Drawable = getResizedDrawable(
                drawable,
                oneToOneDrawableResource.toFloat())
        imageView.setImageDrawable(knownOneToOneBox)

        imageView.setPadding(oneToOneSquare, 0, oneToOneSquare, 0)
        imageView.maxHeight = pixelsPerEMovementLabelHeight
    }

    /**
     * Scales both sides by the same factor, e.g. an 80x40 drawable at 0.5 becomes 40x20; the
     * result is truncated to whole pixels.
     */
    private fun getResizedDrawable(drawable: Drawable, scale: Float): LayerDrawable {
        val width = (drawable.intrinsicWidth * scale).toInt()
        val height = (drawable.intrinsicHeight * scale).toInt()
        // Wrap the drawable in a LayerDrawable so that its
        // layer size can be changed with setLayerSize.
        val drawables = arrayOf(drawable)
        val ld = LayerDrawable(drawables)
        ld.setLayerSize(0, // This is the index of the array that contains the drawable we want to resize
                width, //new width
                height // new height
        )
        return ld
    }

    /**
     * The label shows only when the mode is not audioOnly and displayScaleLabels is true;
     * otherwise the initial hide stands.
     */
    private fun configureTopLabelVisibility() {

        //hide first
        hideFilterLabel()

        if (displayMode == EkoGraphDisplayMode.audioOnly) {
            hideFilterLabel()
        } else if (displayScaleLabels) {
            showFilterLabel()
        }

        if (graphAction == EkoGraphAction.playback) {
            //if we're in playback then no filter is applied
            Log.d(TAG, "we're on playback mode, so none filter applied")
            // The setter of mainsFilterLabelText reconfigures the label content and invalidates.
            mainsFilterLabelText = EkoMainsFilterLabel.none
        }
        configureTopLabelContent()
        // The height is 0 until the label has been laid out.
        signalInfoTextHeight = signalInfoText.height

        // Each new plotConfig posts this layout again, so it is set only when the padding changes.
        val topPadding = if (signalInfoText.visibility == VISIBLE) 1 else 0
        val successfulConfigMutex = plotConfig.topPadding != topPadding && configMutex.compareAndSet(true, false)
        if (successfulConfigMutex) {
            plotConfig = plotConfig.copy(topPadding = topPadding)

            configMutex.set(true)
        }
    }

    /**
     * Playback uses a timer built from the display refresh rate rounded to a whole number, e.g.
     * 59.94 Hz gives EkoTimer(1, 60); other actions use the default timer.
     */
    private fun provideEkoTimer(configuration: EkoGraphConfiguration): EkoTimer {
        return when(configuration.graphAction) {
            EkoGraphAction.playback -> {
                val refreshRate = display.refreshRate

                EkoTimer(1, refreshRate.roundToInt())
            }
            else -> {
                EkoTimer()
            }
        }
    }

    /**
     * The line is shown only in playback with the flag set; every other combination hides it.
     */
    private fun setupPlaybackLine(showPlaybackLine: Boolean) {
        if (graphAction == EkoGraphAction.playback && showPlaybackLine) {
            playbackLineView.visibility = VISIBLE
        } else {
            playbackLineView.visibility = GONE
        }
        playbackLineView.invalidate()
    }

    /**
     * Called through the lifecycle observer registered in onAttachedToWindow, so it only fires
     * while attached.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        Log.d(TAG, "---- EkoGraphView onPause ----")

        _graphView.onPause()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Log.d(TAG, "---- EkoGraphView onResume ----")

        _graphView.onResume()
        // A frame is requested right after resuming so the surface is redrawn even when no timer
        // is running.
        _graphView.requestRender(plotConfig)
    }

    /**
     * Unwraps nested ContextWrappers until an Activity is found; returns null when the chain ends
     * without one.
     */
    private fun Context.nearestActivity(): Activity? {
        var ctx = this
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return null
    }
}
