package gov.va.vamf.vavideoconnect.vision

import android.content.Context
import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.VVCCamera1Capturer
import org.webrtc.VideoFrame

/**
 * Background blur for camera frames, plugged into the capturer. No segmentation model is
 * available here to tell the person from the background, so while blur is on the whole frame is
 * blurred: a box blur over each plane of its I420 copy.
 */
class SegmentationProcessor(context: Context) : VVCCamera1Capturer.VisionImageProcessor {
    @Volatile
    private var bgBlured = false

    fun setBgBlured(blured: Boolean) {
        bgBlured = blured
    }

    /**
     * Returns the frame as it is while blur is off. Otherwise the frame is released and a blurred
     * copy with the same rotation and timestamp is returned.
     */
    override fun process(frame: VideoFrame): VideoFrame {
        if (!bgBlured) return frame
        val source = frame.buffer.toI420()
        val blurred = JavaI420Buffer.allocate(source.width, source.height)
        val chromaWidth = (source.width + 1) / 2
        val chromaHeight = (source.height + 1) / 2
        blur(source.dataY, source.strideY, blurred.dataY, source.width, source.height, RADIUS)
        blur(source.dataU, source.strideU, blurred.dataU, chromaWidth, chromaHeight, RADIUS / 2)
        blur(source.dataV, source.strideV, blurred.dataV, chromaWidth, chromaHeight, RADIUS / 2)
        source.release()
        frame.release()
        return VideoFrame(blurred, frame.rotation, frame.timestampNs)
    }

    /**
     * Each sample becomes the mean of the samples within radius of it, first along the row, then
     * along the column, with a running sum so the cost does not grow with the radius.
     */
    private fun blur(src: ByteBuffer, stride: Int, dst: ByteBuffer, width: Int, height: Int, radius: Int) {
        val rows = IntArray(width * height)
        for (y in 0 until height) {
            smooth(width, radius, { src.get(y * stride + it).toInt() and 0xff }) { x, v -> rows[y * width + x] = v }
        }
        for (x in 0 until width) {
            smooth(height, radius, { rows[it * width + x] }) { y, v -> dst.put(y * width + x, v.toByte()) }
        }
    }

    private inline fun smooth(length: Int, radius: Int, read: (Int) -> Int, write: (Int, Int) -> Unit) {
        var sum = 0
        var count = 0
        for (i in 0 until minOf(radius, length)) {
            sum += read(i)
            count++
        }
        for (i in 0 until length) {
            if (i + radius < length) {
                sum += read(i + radius)
                count++
            }
            if (i - radius - 1 >= 0) {
                sum -= read(i - radius - 1)
                count--
            }
            write(i, sum / count)
        }
    }

    companion object {
        private const val RADIUS = 12
    }
}
