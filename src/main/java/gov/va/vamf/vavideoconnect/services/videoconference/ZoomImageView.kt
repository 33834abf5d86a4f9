package gov.va.vamf.vavideoconnect.services.videoconference

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView

/**
 * ZoomImageView provides Pinch to Zoom and Touch Move functionality for an ImageView.
 *
 * Ability to double tap resets the ImageView to defaults
 *
 * With this being added specifically to ImageView, the view origin (0,0) is top left corner of ImageView
 */
class ZoomImageView(context: Context) : AppCompatImageView(context), View.OnTouchListener {
    private var mode = NONE
    /**
     * Zoom relative to the fitted image, kept within minScale..maxScale. A value of 1f means
     * unzoomed, and onMeasure refits only then.
     */
    private var savedScale = 1f
    private var minScale = 1f
    private var maxScale = 4f

    /**
     * On-screen image size at savedScale 1, set by fitToScreen.
     */
    private var origWidth = 0f
    private var origHeight = 0f

    private var viewWidth = 0
    private var viewHeight = 0

    // store touch event to allow extrapolation between two events (e.g. for panning)
    private val previousPoint = PointF()

    private var scaleDetector: ScaleGestureDetector
    private var gestureDetector: GestureDetector

    private val matrixCoordinates = Matrix()
    /**
     * Reused buffer for Matrix.getValues, so no array is allocated per touch event.
     */
    private val matrixValues = FloatArray(9)

    init {
        setClickable(true)
        imageMatrix = matrixCoordinates
        // MATRIX scale type is required for imageMatrix to take effect.
        scaleType = ImageView.ScaleType.MATRIX
        scaleDetector = ScaleGestureDetector(context, ScaleListener())
        gestureDetector = GestureDetector(context, GestureListener())
        setOnTouchListener(this)
    }

    /**
     * Make the view fill its parent layout in both directions
     */
    fun fillLayout() {
        // The parent must be a LinearLayout, or this cast throws.
        val params = layoutParams as LinearLayout.LayoutParams
        params.width = LinearLayout.LayoutParams.MATCH_PARENT
        params.height = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams = params
    }

    /**
     * Scale to fit the whole picture into the viewing area
     */
    fun fitToScreen() {
        // Reset even when there is no drawable, so the next measure pass refits.
        savedScale = 1f
        val imageDrawable = drawable ?: return
        // A zero intrinsic size would divide by zero below.
        if (imageDrawable.intrinsicWidth == 0 || imageDrawable.intrinsicHeight == 0) {
            return
        }
        val imageWidth = imageDrawable.intrinsicWidth
        val imageHeight = imageDrawable.intrinsicHeight

        // Scale image to fit the view
        val scaleX = viewWidth.toFloat() / imageWidth.toFloat()
        val scaleY = viewHeight.toFloat() / imageHeight.toFloat()
        // The smaller factor keeps the whole image visible. For a 1000x500 view and a 200x200
        // image, the scale is 2.5, giving 500x500 at xOffset 250, yOffset 0.
        val scale = Math.min(scaleX, scaleY)
        matrixCoordinates.setScale(scale, scale)

        // Center the image
        var yOffset = (viewHeight - scale * imageHeight.toFloat()) / 2f
        var xOffset = (viewWidth - scale * imageWidth.toFloat()) / 2f
        matrixCoordinates.postTranslate(xOffset, yOffset)
        // Equals the scaled image size, e.g. 1000 - 2*250 = 500.
        origWidth = viewWidth - 2 * xOffset
        origHeight = viewHeight - 2 * yOffset
        imageMatrix = matrixCoordinates
    }

    /**
     * Pulls the current translation back into the range allowed by getFixTranslation.
     */
    private fun fixTranslation() {
        matrixCoordinates.getValues(matrixValues)

        val transX = matrixValues[Matrix.MTRANS_X]
        val transY = matrixValues[Matrix.MTRANS_Y]
        val fixTransX = getFixTranslation(transX, viewWidth.toFloat(), origWidth * savedScale)
        val fixTransY = getFixTranslation(transY, viewHeight.toFloat(), origHeight * savedScale)

        if (fixTransX != 0f || fixTransY != 0f) {
            matrixCoordinates.postTranslate(fixTransX, fixTransY)
        }
    }

    /**
     * Measured sizes drive fitting and clamping. An unzoomed image is refitted on every measure,
     * while a zoomed one keeps its matrix.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        // If image hasn't been scaled due to pinch, scale to fit view
        if (savedScale == 1f) {
            fitToScreen()
        }
    }

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        // Both detectors see each event before the switch, so ScaleListener can set ZOOM before
        // the move is handled.
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        val currentPoint = PointF(event.x, event.y)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mode = DRAG
                previousPoint.set(currentPoint)
            }
            // Lifting one finger of a pinch stops panning until the next ACTION_DOWN.
            MotionEvent.ACTION_POINTER_UP -> mode = NONE
            MotionEvent.ACTION_MOVE -> {
                // if not scale, it is translate
                if (mode == DRAG) {
                    val deltaX = currentPoint.x - previousPoint.x
                    val deltaY = currentPoint.y - previousPoint.y
                    // No panning along an axis where the scaled image fits inside the view.
                    val fixTransX = getFixDragTrans(deltaX, viewWidth.toFloat(), origWidth * savedScale)
                    val fixTransY = getFixDragTrans(deltaY, viewHeight.toFloat(), origHeight * savedScale)
                    matrixCoordinates.postTranslate(fixTransX, fixTransY)
                    fixTranslation()
                    previousPoint.set(currentPoint.x, currentPoint.y)
                }
            }
        }
        imageMatrix = matrixCoordinates
        // Returning false lets the view's own onTouchEvent still receive the event.
        return false
    }

    private fun getFixDragTrans(delta: Float, viewSize: Float, contentSize: Float): Float {
        return if (contentSize <= viewSize) {
            0f
        } else delta
    }

    /**
     * Returns the shift needed to move a translation into the allowed zone. For view 500 and
     * content 800 the zone is -300..0, so -350 gives +50, 20 gives -20, and -100 gives 0.
     */
    private fun getFixTranslation(translationIn: Float, viewSize: Float, contentSize: Float): Float {
        val translationOut: Float
        val zoneLeftTop: Float
        val zoneRightBottom: Float

        if (contentSize <= viewSize) {
            // content is smaller than view. translation 0% to 100% at the right
            zoneLeftTop = 0f
            zoneRightBottom = viewSize - contentSize
        } else {
            // content is larger than view. negative translation to show content that spans view
            zoneLeftTop = viewSize - contentSize
            zoneRightBottom = 0f
        }

        translationOut = when {
            translationIn < zoneLeftTop -> -translationIn + zoneLeftTop
            translationIn > zoneRightBottom -> -translationIn + zoneRightBottom
            else -> 0f
        }
        return translationOut
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(event: MotionEvent): Boolean {
            // Resets the scale and matrix but leaves mode unchanged.
            fitToScreen()
            return false
        }
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            mode = ZOOM
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            var mScaleFactor = detector.scaleFactor
            val origScale = savedScale
            // When clamped, the factor is recomputed so the matrix matches savedScale. For
            // example, 3 * 2 = 6 becomes 4, with factor 4/3.
            savedScale *= mScaleFactor
            if (savedScale > maxScale) {
                savedScale = maxScale
                mScaleFactor = maxScale / origScale
            } else if (savedScale < minScale) {
                savedScale = minScale
                mScaleFactor = minScale / origScale
            }

            // If the picture is smaller than the view, zoom from the center
            if (origWidth * savedScale <= viewWidth || origHeight * savedScale <= viewHeight) {
                matrixCoordinates.postScale(mScaleFactor, mScaleFactor, viewWidth / 2f, viewHeight / 2f)
            } else {
                matrixCoordinates.postScale(mScaleFactor, mScaleFactor, detector.focusX, detector.focusY)
            }

            fixTranslation()
            return true
        }
    }

    companion object {
        // At any time, the finger is NONE (not touching) or moving slowly (DRAG) or in a PINCH gesture (ZOOM)
        const val NONE = 0
        const val DRAG = 1
        const val ZOOM = 2
    }
}
