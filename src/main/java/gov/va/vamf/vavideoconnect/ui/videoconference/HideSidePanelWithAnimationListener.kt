/*
 * Finishes hiding the conference side panel when its hide animation ends, then restores the
 * raised-hand and missed-chat indicators.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.ImageView
import android.widget.RelativeLayout

class HideSidePanelWithAnimationListener(
            private val activity: ConferenceActivity,
            private val sidePanel: RelativeLayout,
            private val hideShowSidePanelBtn: ImageView
        ) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // This runs in the end callback, so the hiding and the indicator refresh happen
                // only after the animation completes.
                hideSidePanel(sidePanel, hideShowSidePanelBtn, activity)
                activity.initRaisedHandAndMissedChats()
            }
        }
