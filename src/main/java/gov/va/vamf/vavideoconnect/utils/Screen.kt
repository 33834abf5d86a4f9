/*
 * Reads the activity's display metrics for width and height in pixels, and converts dp to pixels
 * with TypedValue.applyDimension, dropping the fraction: 10 dp at density 2.625 gives 26.25,
 * returned as 26.
 */
package gov.va.vamf.vavideoconnect.utils

import android.app.Activity
import android.util.TypedValue

class Screen {
    companion object {
        fun getWidthInPixel(activity: Activity): Int = activity.resources.displayMetrics.widthPixels

        fun getHeightInPixel(activity: Activity): Int = activity.resources.displayMetrics.heightPixels

        fun dp2Pixels(activity: Activity, dp: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.resources.displayMetrics).toInt()
    }
}
