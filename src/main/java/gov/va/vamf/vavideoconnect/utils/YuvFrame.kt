package gov.va.vamf.vavideoconnect.utils

import android.graphics.Bitmap
import org.webrtc.VideoFrame

/**
 * An ARGB bitmap of a WebRTC frame. The pixels are turned by the frame's own rotation less
 * [rotation], so with rotation 0 the bitmap stands upright, and [rotationDegree] is the rotation
 * still to apply to it. dispose() lets go of the frame's I420 copy; the bitmap stays usable.
 */
class YuvFrame(frame: VideoFrame, rotation: Int, timestamp_ns: Long) {
    var bitmap: Bitmap? = null
        private set
    val rotationDegree = rotation
    val timestamp = timestamp_ns
    private var i420: VideoFrame.I420Buffer? = frame.buffer.toI420()

    init {
        i420?.let { bitmap = toBitmap(it, ((frame.rotation - rotation) % 360 + 360) % 360) }
    }

    fun dispose() {
        i420?.release()
        i420 = null
    }

    /**
     * Full-range BT.601 YUV to RGB, each chroma sample shared by a 2x2 block; a quarter turn swaps
     * width and height.
     */
    private fun toBitmap(buffer: VideoFrame.I420Buffer, turn: Int): Bitmap {
        val width = buffer.width
        val height = buffer.height
        val outWidth = if (turn == 90 || turn == 270) height else width
        val outHeight = if (turn == 90 || turn == 270) width else height
        val argb = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val luma = buffer.dataY.get(y * buffer.strideY + x).toInt() and 0xff
                val u = (buffer.dataU.get(y / 2 * buffer.strideU + x / 2).toInt() and 0xff) - 128
                val v = (buffer.dataV.get(y / 2 * buffer.strideV + x / 2).toInt() and 0xff) - 128
                val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
                val index = when (turn) {
                    90 -> x * outWidth + (height - 1 - y)
                    180 -> (height - 1 - y) * outWidth + (width - 1 - x)
                    270 -> (width - 1 - x) * outWidth + y
                    else -> y * outWidth + x
                }
                argb[index] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(argb, outWidth, outHeight, Bitmap.Config.ARGB_8888)
    }
}
