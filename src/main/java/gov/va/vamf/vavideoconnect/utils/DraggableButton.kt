/*
 * Moves the button by setting its x and y, keeping the finger's offset from the button recorded at
 * ACTION_DOWN. Once a move passes the touch slop the gesture counts as a drag: later moves and the
 * ACTION_UP are consumed, so no click fires, while other touches go to the normal button handling.
 */
package gov.va.vamf.vavideoconnect.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.appcompat.widget.AppCompatImageButton

/**
 * An image button that can be dragged within its parent; a touch that does not move is a click.
 */
class DraggableButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageButton(context, attrs) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a parent View to bound the drag, it behaves as a plain button.
        val parent = parent as? View ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX - x
                downY = event.rawY - y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val newX = event.rawX - downX
                val newY = event.rawY - downY
                if (dragging || Math.abs(newX - x) > touchSlop || Math.abs(newY - y) > touchSlop) {
                    dragging = true
                    // The upper bound is floored at 0 so coerceIn gets a valid range when the
                    // button is wider than its parent; e.g. parent 1000 px, button 100 px and newX
                    // 950 give x = 900.
                    x = newX.coerceIn(0f, (parent.width - width).toFloat().coerceAtLeast(0f))
                    y = newY.coerceIn(0f, (parent.height - height).toFloat().coerceAtLeast(0f))
                    isPressed = false
                    return true
                }
            }
            MotionEvent.ACTION_UP -> if (dragging) return true
        }
        return super.onTouchEvent(event)
    }
}
