/*
 * Draws each incoming presentation frame into both the regular and zoomed image views. The first
 * frame that arrives while the view model is waiting to present also switches it to presenting,
 * builds the presentation view and announces the start.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.graphics.Bitmap
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.videoconference.PresentationCallback

class PresentationFrameCallback(private val activity: ConferenceActivity) : PresentationCallback {
    /**
     * Updates the image views and, when waiting to present, launches
     * [ConferenceActivity.setupPresentationView].
     *
     * @param bitmap The [Bitmap] frame received
     */
    override fun onReceivedFrame(bitmap: Bitmap) {
        // For HD presentations this callback does nothing, so no frame is drawn and the flags are
        // left as they are.
        if (!activity.vm.isPresentationHd) {
            activity.apply {
                presentationView.setImageBitmap(bitmap)
                presentationZoomView.setImageBitmap(bitmap)
                if(vm.isWaitingToPresent) {
                    vm.apply {
                        // The wait flag is cleared first, so later frames only swap bitmaps and
                        // never rebuild the view.
                        isWaitingToPresent = false
                        isPresenting = true
                    }
                    setupPresentationView()
                    binding.presentationViewLayout.announceForAccessibility(activity.getString(R.string.presentation_started))
                }
            }
        }
    }
}
