package com.dorsazo.ui.graph.gl

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.drawToBitmap
import com.dorsazo.ui.graph.EkoGraphGrid
import com.dorsazo.ui.graph.R
import com.dorsazo.ui.graph.api.EkoGraphAction
import com.dorsazo.ui.graph.api.EkoGraphDisplayMode
import com.dorsazo.ui.graph.api.EkoGraphSignal
import com.dorsazo.ui.graph.api.SizeF
import com.dorsazo.ui.graph.config.EkoGraphConfiguration
import com.dorsazo.ui.graph.config.EkoGraphDecoder
import com.dorsazo.ui.graph.util.ConcurrentArrayDeque
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GLGraphView : GLSurfaceView, GLSurfaceView.Renderer {

    private var glGridView : GLBitmap? = null

    @Volatile
    private var isBufferHealthy = false

    private var ekoGraphGrid = EkoGraphGrid(context)

    // ====================================
    //             DataSources
    // ====================================

    // Raw Sample Data to draw
    @Volatile
    private var dataSource = ConcurrentHashMap<EkoGraphSignal, ConcurrentArrayDeque<Short>>()

    /** liveSamples exists to store recently plotted samples such that we can iterate over them and setup
     * the gap representation
     */
    @Volatile
    private var liveSamples = ConcurrentHashMap<EkoGraphSignal, Vector<Short>>()

    // Final vertices to render
    @Volatile
    private var viewport = ConcurrentHashMap<EkoGraphSignal, GLPlot>()

    // ====================================
    //       Rendering Parameters
    // ====================================

    @Volatile
    private var liveIndex = AtomicInteger(0)


    // Default configuration until one is passed in
    @Volatile
    private var graphConfig = EkoGraphConfiguration(
        EkoGraphAction.waveform,
        EkoGraphDisplayMode.audioAndECG,
        columns = 16,
        viewBounds = SizeF(1.0f, 1.0f)
    )

    // ====================================
    //             Functions
    // ====================================

    constructor(context: Context) : super(context) {
        setupGLContext()
    }

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        setupGLContext()
    }

    private fun setupGLContext() {

        // This wraps GL calls so a GL error throws at the call that caused it.
        debugFlags = DEBUG_CHECK_GL_ERROR

        //Creates a  GL context
        setEGLContextClientVersion(2)
        // This keeps the EGL context across pause where the device allows it, so GL objects need
        // not be rebuilt.
        preserveEGLContextOnPause = true

        if (!GLESUtils.isEmulator())  setEGLConfigChooser(MultisampleConfigChooser())

        // A transparent surface format, together with the zero-alpha clear color, lets the views
        // beneath show until the first frame is drawn.
        holder.setFormat(PixelFormat.TRANSPARENT)

        // GLSurfaceView requires the client version and config chooser to be set before
        // setRenderer, and the render mode after it.
        setRenderer(this)

        // Render the view only when there is a call to requestRender
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Log.d(TAG, "------- onSurfaceCreated --------")
        // set the background frame color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)

        // Get the range of line widths that we can draw
        val lineWidthRange = IntArray(2)
        GLES20.glGetIntegerv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, lineWidthRange, 0)
        Log.d(TAG, "OpenGL Line Width range is ${lineWidthRange.toList()}")

        ekoGraphGrid = EkoGraphGrid(context)
        // A new surface may come with a new context, so the grid bitmap is rebuilt. The old
        // handles are passed on when present.
        glGridView = GLBitmap(
            glGridView?.mProgram,
            glGridView?.vertexShader,
            glGridView?.fragmentShader,
            bitmap = makeBitmap(ekoGraphGrid)
        ).setupGL() as GLBitmap?

        glGridView?.draw()

    }

    override fun onDrawFrame(unused: GL10) {

        // This overrides the transparent clear color set in onSurfaceCreated, so every frame
        // starts from opaque white.
        GLES20.glClearColor (1.0f, 1.0f,1.0f, 1.0f)


        // Redraw background color
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        glGridView?.draw()

        graphConfig.displayMode.toSignals().forEach { signal ->
            viewport[signal]?.setupGL()?.draw()
        }
    }


    override fun surfaceRedrawNeededAsync(holder: SurfaceHolder, finishDrawing: Runnable) {
        super.surfaceRedrawNeededAsync(holder, finishDrawing)
        // The drawing callback is signalled straight after the superclass call, without waiting
        // for a frame.
        finishDrawing.run()
    }

    override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
        Log.d(TAG, "------- onSurfaceChanged --------")
        GLES20.glViewport(0, 0, width, height)

        // Now redraw the grid
        ekoGraphGrid = EkoGraphGrid(context)
        glGridView = GLBitmap(
            glGridView?.mProgram,
            glGridView?.vertexShader,
            glGridView?.fragmentShader,
            bitmap = makeBitmap(ekoGraphGrid)
        ).setupGL() as GLBitmap?

        glGridView?.draw()

        graphConfig.displayMode.toSignals().forEach { signal ->
            viewport[signal]?.setupGL()?.draw()
        }

        // Hide the EkoGraphGrid which is underneath this view
        CoroutineScope(Dispatchers.Main).launch {

            // onSurfaceChanged runs on the GL thread, so the view change is posted to the main
            // thread. A parent that isn't a ConstraintLayout throws, which the catch logs.
            try {
                (parent as ConstraintLayout).findViewById<EkoGraphGrid>(R.id.ekoGridView)?.visibility = View.GONE

            } catch (ex : Exception) {
                Log.e(TAG,"--- grid was not there to remove it ---",ex)
            }
        }


    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.d(TAG, "------- onSurfaceDestroyed --------")
        super.surfaceDestroyed(holder)

        glGridView?.freeResources()

        viewport.entries.forEach {
            it.value.freeResources()
            // The program is deleted and cleared, so the next GLPlot starts without a program
            // handle from the destroyed context.
            it.value.mProgram?.let { program -> GLES20.glDeleteProgram(program) }
            it.value.mProgram = null
        }

        // The grid program is deleted before the reference is dropped on the next line.
        glGridView?.mProgram?.let { GLES20.glDeleteProgram(it) }

        glGridView = null
    }

    /** Get the total number of time in the dataSource */
    fun getTotalMillisTimeInDS(graphConfig : EkoGraphConfiguration) = (dataSource[firstSignal(graphConfig)]?.size() ?: 0) / 0.5

    /** returns the color (black -> white) based on the gapIndex passed into it by finding the alpha
     * along the gradient of fromRange
     */
    private fun interpolateGapColor(gapIndex : Int, fromRange : Pair<Double, Double>, toRange : Pair<Double, Double> = Pair(-1.0, 1.0)) : FloatArray {

        // Get the alpha along the fromRange
        val alpha = EkoGraphDecoder.interpolate(gapIndex.toDouble(), fromRange, toRange).toFloat()

        // In night mode all four components take the interpolated value, so the gap fades in
        // brightness as well as alpha.
        if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
            // The background is black so just draw a white line
            return floatArrayOf(alpha, alpha, alpha, alpha)
        }

        val gapColor = Color.valueOf(context.getColor(R.color.waveform_gap))

        return floatArrayOf(gapColor.red(), gapColor.green(), gapColor.blue(), alpha)
    }

    /** builds a viewport from the datasource sample rate and number of samples per frame
     * properly setting up the gap */
    fun updateLiveViewport(liveFrameSize : Int, configuration : EkoGraphConfiguration) {

        this.graphConfig = configuration
        checkColumnsChanged(configuration)

        // The live buffers are advanced for all audioAndThreeLeadECG signals whatever the display
        // mode. onDrawFrame draws only the display mode's signals, so hidden signals still consume
        // their queues and stay in step.
        val signals = EkoGraphDisplayMode.audioAndThreeLeadECG.toSignals()
        val lowestSignal = firstSignal(configuration)

        val plottableSamples = configuration.plottableSamples

        // TODO: This should be the entire buffer for this signal
        val queueSize = dataSource[lowestSignal]?.size() ?: 0

        val pinkColor = Color.valueOf(context.getColor(R.color.waveforms))
        val waveformColorArray = floatArrayOf(pinkColor.red(), pinkColor.green(), pinkColor.blue(), pinkColor.alpha())

        val gapColor = Color.valueOf(context.getColor(R.color.waveform_gap))

        // How many samples do we need to draw at least liveFrameSize and be at low-watermark
        val neededSamples = max(configuration.lowWatermarkInSamples, liveFrameSize)
        val gapSize = configuration.gapEffectInSamples

        // Once the buffer is healthy we only draw if queueSize is greater otherwise we need to resample
        isBufferHealthy = if (isBufferHealthy) queueSize > liveFrameSize else queueSize > configuration.lowWatermarkInSamples

        if (! isBufferHealthy) {
            Log.d(TAG, "buffer under-run detected queueSize $queueSize neededSamples: $neededSamples")
        }

        // Draw the samples and the gap with them
        var currentIndex = liveIndex.get()

        signals.forEach { signal ->

            // Current index
            currentIndex = liveIndex.get()

            // A signal with no buffer starts with an empty Vector, which is stored back below.
            val samples = (liveSamples[signal] ?: Vector())

            // Next available free buffer slot
            val capacityLastFrame = samples.size

            // Add samples to the end
            for (index in 0 until liveFrameSize) {
                // Take the next queued sample or 0 if we do not have enough samples
                val sample: Short = if (isBufferHealthy) dataSource[signal]?.pop() ?: 0 else 0
                // The Vector grows until the head first wraps. After that, slots are overwritten
                // in place, which makes it a ring of plottableSamples entries.
                if (samples.size <= currentIndex)  samples.add(sample) else samples[currentIndex]   = sample

                // The incoming sample is given the next index
                currentIndex++
                currentIndex %= plottableSamples.toInt()
            }

            // The arrays are sized from the sample count before this frame's appends. Samples
            // appended past that count are only drawn on the next call. On the first call after
            // reset the count is 0, so nothing is drawn and the modulo below is never reached.
            val floatArray = FloatArray(capacityLastFrame *2)
            val colorArray = FloatArray(capacityLastFrame *4)

            // currentIndex (the head pointer) has moved liveFrameSize ahead
            repeat(capacityLastFrame)  {  sampleIndex ->

                val sample = samples[sampleIndex]

                // Translate the sample into a vector of floats and drawableIndex into GL world
                val vertex = configuration.toGLCoordinates(sample, sampleIndex, signal, EkoGraphAction.waveform )

                // Create a gap in the waveform
                val windowInSamples = gapSize/2

                // Kotlin's % keeps the sign of the left operand, so near the head of the ring
                // gapStart can be negative and the gap then starts at index 0. For example, with
                // gapSize 10 (window 5), currentIndex 50 and capacity 200, gapStart is 45 and
                // gapEnd is 55, so samples 46 to 55 are in the gap.
                val gapStart = (currentIndex - windowInSamples) % capacityLastFrame
                val gapEnd = (currentIndex + gapSize - windowInSamples) % capacityLastFrame

                val isInGap = sampleIndex > gapStart && sampleIndex <= gapEnd

                if (isInGap) {

                    val index = sampleIndex * 2

                    floatArray[index % floatArray.size] = vertex.x
                    floatArray[(index +1) % floatArray.size] = vertex.y

                    // The sample's position between gapStart and gapEnd is mapped onto -1..1 and
                    // used as alpha, which fades the line across the gap.
                    val lineArray = interpolateGapColor(sampleIndex, Pair(gapStart.toDouble(), gapEnd.toDouble()))

                    repeat(4) { colorOffset ->
                        colorArray[sampleIndex*4+colorOffset] = lineArray[colorOffset]
                    }

                } else {

                    // xy vertices
                    floatArray[sampleIndex*2] = vertex.x
                    floatArray[sampleIndex*2+1] = vertex.y

                    // color array
                    repeat(4) { colorOffset ->
                        colorArray[sampleIndex*4+colorOffset] = waveformColorArray[colorOffset]
                    }

                }

            }

            // The previous plot's program and shaders are carried over. Only the vertex and color
            // arrays are new.
            viewport[signal].let {
                viewport[signal] = GLPlot(
                    mProgram =  it?.mProgram,
                    vertexShader = it?.vertexShader,
                    fragmentShader = it?.fragmentShader,
                    coords = floatArray,
                    colors = colorArray
                )
            }

            liveSamples[signal] = samples

        } // end forEach

        // All signals advance by the same liveFrameSize, so the last signal's head is valid for
        // every signal.
        liveIndex.set(currentIndex)

    }


    /** Build a new viewport to display based on the data buffer and progressInMillis,
     * the playback position in millis from the head of the dataSource.
     */
    fun updateDisplayViewport(progressInMillis: Double, graphConfig: EkoGraphConfiguration) {

        checkColumnsChanged(graphConfig)

        // The color of the snake used to indicate which part is being played
        val colorStart = Color.valueOf(context.getColor(R.color.playback_right)) //FFC86F
        val paintBehind = floatArrayOf(colorStart.red(), colorStart.green(), colorStart.blue(), colorStart.alpha())

        // The color of the snake used to indicate which part is behind the playback window
        val colorFinish = Color.valueOf(context.getColor(R.color.playback_left)) // grey
        val paintAhead = floatArrayOf(colorFinish.red(), colorFinish.green(), colorFinish.blue(), colorFinish.alpha())

        // A fractional sample count rounds up, so 400.2 becomes 401.
        val plottableSamples = ceil(graphConfig.plottableSamples).roundToInt()

        EkoGraphDisplayMode.audioAndThreeLeadECG.toSignals().forEach { signal ->

            val plottableMillis = graphConfig.plottableMillis

            // This finds the left edge of the window based on whether the start of time is being drawn in the window (behind the playback head)
            val left = if (progressInMillis <= plottableMillis / 2) {
                // The progress head is before the start of time
                0
            } else {
                // The playback head is behind the start of time
                ceil((progressInMillis - plottableMillis / 2) * signal.sampleRateInMillis()).toInt()
            }

            // Grab the samples from the datasource (buffered user playback)
            dataSource[signal]?.let {

                // plottableSamples is the absolut number of samples to draw to the view given the zoom
                val right = min(it.size(), left + plottableSamples)

                // Progress past the buffered samples leaves nothing to draw.
                val size = max(right - left, 0)
                val floatArray = FloatArray(size*2)
                val colorArray = FloatArray(size*4)

                (left until right).forEachIndexed { index, bufferIndex ->

                    // Translate the sample into a vector of floats and drawableIndex into GL world
                    val vertex = graphConfig.toGLCoordinates(it[bufferIndex], bufferIndex, signal, EkoGraphAction.playback, progressInMillis)

                    // xy vertices
                    floatArray[index*2] = vertex.x
                    floatArray[index*2+1] = vertex.y

                    // Choose the color for the head and tail
                    val color = if (vertex.x > 0) {
                        paintBehind
                    } else {
                        paintAhead
                    }

                    color.indices.forEach { colorOffset ->
                        colorArray[index*4+colorOffset] = color[colorOffset]
                    }

                }

                viewport[signal].let {
                    viewport[signal] = GLPlot(
                        mProgram =  it?.mProgram,
                        vertexShader = it?.vertexShader,
                        fragmentShader = it?.fragmentShader,
                        coords = floatArray,
                        colors = colorArray
                    )
                }

            }

        }

    }

    // ====================================
    //            Data Routines
    // ====================================

    /** Adds a sample buffer and graph action to the data source */
    @Synchronized
    fun feed(samples: Collection<Short>, signal: EkoGraphSignal) {

        // The feed overloads and reset share this object's monitor, so two feeds cannot both
        // create a queue for the same signal.
        if (dataSource[signal] == null) {
            dataSource[signal] = ConcurrentArrayDeque()
        }

        dataSource[signal]!!.addAll(samples.toTypedArray())

    }

    @Synchronized
    fun feed(samples: ShortArray, signal: EkoGraphSignal) {

        if (dataSource[signal] == null) {
            dataSource[signal] = ConcurrentArrayDeque()
        }

        dataSource[signal]!!.addAll(samples.toTypedArray())

    }

    /** Resets the GLGraphView properties */
    @Synchronized
    fun reset(graphConfig: EkoGraphConfiguration, liveStuff: Boolean = true ) {

        Log.d(TAG, "------ reset DataSource --------")

        // Clear the data source
        dataSource.clear()
        // After a reset the live view must refill past the low watermark before it draws real
        // samples again.
        isBufferHealthy = false

        if (liveStuff) {
            // Setup for live-vie
            liveIndex.set(0)
            liveSamples = emptyLiveSamples(graphConfig)

            // Create a viewport for Four-lead Live View

            // We are seeding liveSamples with zeros so this will clear the view
            updateLiveViewport(0, this.graphConfig)

        }

    }

    private fun emptyLiveSamples(graphConfig : EkoGraphConfiguration) : ConcurrentHashMap<EkoGraphSignal, Vector<Short>> {

        Log.d(TAG,"Creating an empty LiveSamples HashMap for displayMode ${graphConfig.displayMode}")

        val result = ConcurrentHashMap<EkoGraphSignal, Vector<Short>>()

        EkoGraphDisplayMode.audioAndThreeLeadECG.toSignals().forEach { result[it] = Vector() }

        return result
    }

    // ====================================
    //           Utils
    // ====================================

    private fun makeBitmap(view: View): Bitmap {
        // drawToBitmap needs a laid-out view, which this call gives the grid. The grid then takes
        // this view's exact size, wherever this view sits in its parent.
        view.layout(0, 0, measuredWidth,measuredHeight)
        view.measure(MeasureSpec.makeMeasureSpec(
            width,
            MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(
            height, MeasureSpec.EXACTLY))

        // Draw white background behind the grid
        view.setBackgroundColor(Color.WHITE)

        return view.drawToBitmap()

    }

    /** Does two things
     *      - persists the graphConfig
     *      - Tells the GL view to update the scene - render it again with all new packets
     */
    fun requestRender(graphConfig: EkoGraphConfiguration) {

        this.graphConfig = graphConfig
        requestRender()

    }

    private fun checkColumnsChanged(graphConfig: EkoGraphConfiguration) {
        // The grid bitmap is only rebuilt when the column count changes.
        if (graphConfig.columns != ekoGraphGrid.columns) {
            ekoGraphGrid.columns = graphConfig.columns

            glGridView = GLBitmap(
                glGridView?.mProgram,
                glGridView?.vertexShader,
                glGridView?.fragmentShader,
                bitmap = makeBitmap(ekoGraphGrid)
            ).setupGL() as GLBitmap?
        }
    }

    /**
     * Find the first signal in a list of signals that has an entry in the map. Return it.
     * Defaults to the first signal in the list of signals for the display mode
     * */
    fun firstSignal(config: EkoGraphConfiguration): EkoGraphSignal {
        // ConcurrentHashMap iteration order is unspecified, so when several queues are non-empty
        // any of them may be returned.
        return dataSource.entries.firstOrNull { !it.value.isEmpty() }?.key ?:
        config.displayMode.toSignals().first()
    }

    companion object {
        const val TAG = "GLGraphView"
    }

}
