package gov.va.vamf.vavideoconnect.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/* **************************************************************************
 * File: ViewScale.kt
 *
 * Summary: Utility for scaling views dynamically. As the layout will need to
 * scale for landscape orientation, this is responsible for providing the
 * correct ratio based on the current orientation.
 *
 **************************************************************************** */

class ViewScale(val ratio: String, val percent: Float) {
    companion object {
        var viewScaleInPortrait: ViewScale? = null
        var viewScaleInLandscape: ViewScale? = null
        var marginInDp: Int = 0

        fun initViewScale(context: Context) {
            if (viewScaleInLandscape == null || viewScaleInPortrait == null) {
                viewScaleInLandscape = ViewScale("16:9", getHeightPercentInLandscape())
                viewScaleInPortrait = ViewScale("9:16", getHeightPercentInPortrait())
            }
            marginInDp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                context.resources.displayMetrics
            ).toInt()
        }

        private fun getHeightPercentInPortrait(): Float {
            val heightPercentage =
                (9 * Resources.getSystem().displayMetrics.widthPixels) / 16f / Resources.getSystem().displayMetrics.heightPixels
            return heightPercentage * 0.22f
        }

        private fun getHeightPercentInLandscape(): Float {
            return 0.168f
        }
    }
}
