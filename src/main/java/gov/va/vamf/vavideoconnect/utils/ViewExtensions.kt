package gov.va.vamf.vavideoconnect.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.text.InputFilter
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import gov.va.vamf.vavideoconnect.R

private const val FADE_DURATION = 300L

/**
 * Keeps emoji out of this field: typed or pasted emoji are dropped. With [announce], an
 * accessibility announcement tells the user when that happens.
 */
fun EditText.disableEmoji(context: Context?, announce: Boolean = true) {
    filters = filters + InputFilter { source, start, end, _, _, _ ->
        val text = source.subSequence(start, end).toString()
        val kept = StringBuilder()
        text.codePoints().filter {
            Character.getType(it) != Character.OTHER_SYMBOL.toInt() && it != 0xFE0F && it != 0x200D
        }.forEach { kept.appendCodePoint(it) }
        if (kept.length == text.length) {
            null
        } else {
            if (announce && context != null) {
                announceForAccessibility(context.getString(R.string.emoji_button_disabled_accessibility_announcement))
            }
            kept
        }
    }
}

/**
 * Moves the input focus and the accessibility focus to this view.
 */
fun View.focus() {
    requestFocus()
    performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
}

/** Pixels to dp on this context's display. */
fun Context.getPx2dp(px: Int): Float = px / resources.displayMetrics.density

/** The screen's size in dp, as a rectangle from the origin. */
fun Activity.getScreenRectDp(): Rect {
    val metrics = resources.displayMetrics
    return Rect(0, 0, (metrics.widthPixels / metrics.density).toInt(), (metrics.heightPixels / metrics.density).toInt())
}

/** A size in pixels converted to sp. */
val Float.px2sp: Float
    get() = this / Resources.getSystem().displayMetrics.scaledDensity

/** Height in pixels of the 16:9 video view that spans the screen's width. */
fun getVideoViewHeight(): Float = Resources.getSystem().displayMetrics.widthPixels * 9f / 16f

/** Shows this view, fading it in when [animated]. */
fun View.viewVisible(animated: Boolean) {
    animate().cancel()
    visibility = View.VISIBLE
    if (animated) {
        alpha = 0f
        animate().alpha(1f).setDuration(FADE_DURATION).start()
    } else {
        alpha = 1f
    }
}

/** Hides this view but keeps its space, fading it out when [animated]. */
fun View.viewInvisible(animated: Boolean) {
    animate().cancel()
    if (animated) {
        animate().alpha(0f).setDuration(FADE_DURATION).withEndAction { visibility = View.INVISIBLE }.start()
    } else {
        visibility = View.INVISIBLE
    }
}
