package gov.va.vamf.vavideoconnect.services.videoconference

import android.graphics.Bitmap

/**
 * {@link PresentationCallback} is an interface that can be implemented by any object which wishes
 * to be notified that a new (presentation) frame has been received.
 */
interface PresentationCallback {
    fun onReceivedFrame(bitmap: Bitmap)
}
