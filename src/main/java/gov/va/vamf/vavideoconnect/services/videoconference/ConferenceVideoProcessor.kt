/*
 * Overlays a snapshot of an attached View on each captured camera frame before it reaches the
 * WebRTC sink. When a view is set, the two-argument onFrameCaptured turns the frame into a bitmap
 * and lays the scaled view over it. It then uploads the result to a GL texture, converts it back
 * to I420 and passes the new frame on to the single-argument overload, which forwards it to the
 * sink stored by setSink. The EGL base, texture helper and converter live as long as the processor
 * and are freed by release().
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.View
import gov.va.vamf.vavideoconnect.utils.YuvFrame
import org.webrtc.EglBase
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.YuvConverter

class ConferenceVideoProcessor: VideoProcessor {
    private var videoSink: VideoSink? = null
    /**
     * While null, every frame passes through untouched.
     */
    private var viewToDraw: View? = null

    // Released by release() when the call ends.
    private val yuvConverter = YuvConverter()
    private val eglBase = EglBase.create()
    private val surfaceTextureHelper = SurfaceTextureHelper.create(
        "CaptureThread",
        eglBase.eglBaseContext
    )
    override fun onFrameCaptured(videoFrame: VideoFrame?, frameAdaptationParameters: VideoProcessor.FrameAdaptationParameters?) {
        var result: VideoFrame? = videoFrame
        // Buffer created here for the overlaid frame; released once the frame has been passed on
        var converted: VideoFrame.I420Buffer? = null
        viewToDraw?.let {
            loadBitmapFromView(it)?.let { viewBitmap ->
                videoFrame?.let { frame ->
                    val yuv = YuvFrame(frame = videoFrame, rotation = 0, timestamp_ns = videoFrame.timestampNs)
                    val frameBitmap = yuv.bitmap!!

                    yuv.dispose()

                    val combined = overlay(frameBitmap, viewBitmap)

                    frameBitmap.recycle()
                    viewBitmap.recycle()
                    val textures = IntArray(1)
                    GLES20.glGenTextures(1, textures, 0)
                    var matrix = Matrix()
                    // Flips rows because Bitmap rows run top-down while GL texture rows start at
                    // the bottom, then applies the frame's rotation.
                    matrix.postScale(1f, -1f)
                    matrix.postRotate(yuv.rotationDegree.toFloat())
                    var width = combined.width
                    var height = combined.height
                    // For quarter turns the buffer is declared with swapped sides, e.g. a 640x480
                    // composite at 90 degrees becomes a 480x640 buffer.
                    if (yuv.rotationDegree == 90 || yuv.rotationDegree == 270) {
                        width = combined.height
                        height = combined.width
                    }
                    // No release callback is passed; the texture is deleted by hand once convert
                    // has copied it into a new I420 buffer.
                    var buffer = TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, textures[0], matrix, surfaceTextureHelper.handler, yuvConverter, null)
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, combined, 0)
                    combined.recycle()
                    val i420Buffer = yuvConverter.convert(buffer)
                    converted = i420Buffer
                    GLES20.glDeleteTextures(1, textures, 0)

                    buffer.release()
                    result = VideoFrame(i420Buffer, yuv.rotationDegree, yuv.timestamp)
                }
            }

        }
        // The VideoProcessor default applies the adaptation parameters, then calls the overload
        // below. The overlaid buffer is released when that returns, so a sink that keeps the frame
        // must retain it first.
        super.onFrameCaptured(result, frameAdaptationParameters)
        converted?.release()
    }

    override fun setSink(sink: VideoSink?) {
        videoSink = sink
    }

    fun setViewToDraw(view: View?) {
        viewToDraw = view
    }

    fun release() {
        yuvConverter.release()
        surfaceTextureHelper.dispose()
        eglBase.release()
    }

    override fun onCapturerStarted(success: Boolean) {}

    override fun onCapturerStopped() {}

    /**
     * With no sink set, frames are dropped here.
     */
    override fun onFrameCaptured(frame: VideoFrame?) {
        videoSink?.onFrame(frame)
    }

    /**
     * Renders the view at its measured size, then scales it to 275 pixels wide keeping its aspect
     * ratio, e.g. 550x200 becomes 275x100. A zero measured size makes createBitmap throw, giving
     * null, so the frame goes out without an overlay.
     */
    private fun loadBitmapFromView(v: View): Bitmap? {
        return try {
            val b = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            v.layout(v.left, v.top, v.right, v.bottom)
            v.draw(c)
            val scaleFactor =  275f / v.measuredWidth
            val scaleMatrix = Matrix()
            scaleMatrix.postScale(scaleFactor, scaleFactor)
            Bitmap.createBitmap(b, 0, 0, b.width, b.height, scaleMatrix, true)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Draws bmp2 5 pixels in from bmp1's right and bottom edges, then recycles both inputs.
     * Integer aspect math singles out 4:3: 640x480 gives 133, so the overlay is raised by an
     * eighth of the height (480 - 60 - overlay height), while 1280x720 gives 177 and the overlay
     * sits at the bottom. Without a config, bmp1 comes back unchanged.
     */
    private fun overlay(bmp1: Bitmap, bmp2: Bitmap): Bitmap {
        bmp1.config?.let {
            val bmOverlay = Bitmap.createBitmap(bmp1.width, bmp1.height, it)
            val canvas = Canvas(bmOverlay)
            val x = bmp1.width - bmp2.width - 5f
            val aspectRatio = bmp1.width * 100 / bmp1.height
            val y = if (aspectRatio == 133) {
                bmp1.height - bmp1.height * 0.125f - bmp2.height
            } else {
                bmp1.height.toFloat() - bmp2.height
            }
            canvas.drawBitmap(bmp1, Matrix(), null)
            canvas.drawBitmap(bmp2, x, y - 5f, null)
            bmp1.recycle()
            bmp2.recycle()
            return bmOverlay
        }
        return bmp1
    }
}
