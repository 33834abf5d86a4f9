/*
 * Limits the ItemTouchHelper to left swipes with no drag, and paints the revealed strip behind the
 * row before the row itself is drawn.
 */
package gov.va.vamf.vavideoconnect.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import gov.va.vamf.vavideoconnect.R

/**
 * Swipe a row to the left to delete it; the subclass does the deleting in onSwiped. The row being
 * swiped shows a red background with a delete icon.
 */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.red))
    private val deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val row = viewHolder.itemView
        // dX is negative while swiping left, so the background covers just the strip uncovered at
        // the right; e.g. right 1080 and dX -300 give 780 to 1080.
        background.setBounds(row.right + dX.toInt(), row.top, row.right, row.bottom)
        background.draw(c)
        deleteIcon?.let {
            // The same margin above, below and right of the icon centres it vertically at the
            // right edge; it is drawn only once the row has moved left.
            val margin = (row.height - it.intrinsicHeight) / 2
            it.setBounds(row.right - margin - it.intrinsicWidth, row.top + margin, row.right - margin, row.bottom - margin)
            if (dX < 0) it.draw(c)
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
