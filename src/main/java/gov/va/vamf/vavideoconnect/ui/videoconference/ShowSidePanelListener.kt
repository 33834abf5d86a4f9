/*
 * Handles the side panel's show animation: it clears the raised-hand and missed-chat indicators as
 * the animation starts, and moves focus to the participants header when it ends.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import gov.va.vamf.vavideoconnect.utils.focus

class ShowSidePanelListener(private val activity: ConferenceActivity) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        activity.resetRaisedHandAndMissedChats()
    }

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        activity.binding.participantsHeader.focus()
    }
}
