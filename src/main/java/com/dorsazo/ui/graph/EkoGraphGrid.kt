/*
 * Paints a graph-paper background: a fill colour, then thin lines at every small box and thick
 * lines at every fifth box, in both directions. The view width is split into columns times
 * SMALL_BOXES_PER_BIG_BOX square cells, and the same cell size sets the vertical spacing, so cells
 * stay square at any height. Each draw pass builds new Paint objects from colour resources and
 * picks the thick or thin one by whether a line index falls on a big-box boundary.
 */
package com.dorsazo.ui.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.floor

class EkoGraphGrid : View {
    private val lineWidth: Float = context.resources.getDimension(R.dimen.plot_line_weight)

    private var gridThinColor = Color.rgb(247, 248, 249)
    private var gridThickColor = Color.rgb(231, 234, 237)
    private var gridBgColor = Color.WHITE

    // Number of big grid columns spread across the view width
    var columns: Int = 16

    companion object {
        /**
         * Small cells per big cell along each axis; line indices that are multiples of this value
         * are big-box lines.
         */
        const val SMALL_BOXES_PER_BIG_BOX: Int = 5
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    private fun gridPencil(): Paint {
        val gridPencil = Paint(Paint.ANTI_ALIAS_FLAG)
        gridPencil.color = context.getColor(R.color.grid_big_lines)
        gridPencil.style = Paint.Style.STROKE
        gridPencil.strokeWidth = lineWidth
        return gridPencil
    }

    private fun gridPencilSmall(): Paint {
        val gridPencilSmall = Paint(Paint.ANTI_ALIAS_FLAG)
        gridPencilSmall.color = context.getColor(R.color.grid_small_lines)
        gridPencilSmall.style = Paint.Style.STROKE
        gridPencilSmall.strokeWidth = lineWidth
        return gridPencilSmall
    }

    /**
     * Indices are counted in small-box units, so 0, 5, 10 get the big-line paint and every other
     * index gets the small-line paint.
     */
    private fun selectLinePainter(position: Int): Paint {
        return if (position % SMALL_BOXES_PER_BIG_BOX==0) {
            gridPencil()
        } else {
            gridPencilSmall()
        }
    }

    private fun addLines(canvas: Canvas) {
        // A width of 800 with 16 columns gives 80 cells of 10 px each, and that size is reused
        // vertically to keep cells square.
        val smallBoxWidth: Float = width.toFloat() / (columns * SMALL_BOXES_PER_BIG_BOX)
        val rows: Int = floor((height / smallBoxWidth).toDouble()).toInt()

        // Draw small grid lines
        for (i in 0..(columns * SMALL_BOXES_PER_BIG_BOX) step 1) {
            // Big-box positions are skipped here and drawn by the later loops, so thick lines are
            // painted last and sit on top of the thin ones.
            if(i % SMALL_BOXES_PER_BIG_BOX == 0) {
                continue
            }
            val boxEdge: Float = i * smallBoxWidth
            canvas.drawLine(
                boxEdge,
                0.0f,
                boxEdge,
                height.toFloat(),
                selectLinePainter(i)
            )
        }
        for (j in 0..(rows * SMALL_BOXES_PER_BIG_BOX) step 1) {
            if(j % SMALL_BOXES_PER_BIG_BOX == 0) {
                continue
            }
            val top: Float = j * smallBoxWidth
            canvas.drawLine(
                0.0f,
                top,
                width.toFloat(),
                top,
                selectLinePainter(j)
            )
        }

        // Draw large grid lines
        for (i in 0..(columns) step 1) {
            if(i * SMALL_BOXES_PER_BIG_BOX % SMALL_BOXES_PER_BIG_BOX != 0) {
                continue
            }
            // With 10 px cells, big lines fall at x = 0, 50, ..., 800, which is seventeen lines
            // for 16 columns, including both outer edges.
            val boxEdge: Float = i * SMALL_BOXES_PER_BIG_BOX * smallBoxWidth
            canvas.drawLine(
                boxEdge,
                0.0f,
                boxEdge,
                height.toFloat(),
                selectLinePainter(i * SMALL_BOXES_PER_BIG_BOX)
            )
        }

        for (j in 0..(rows) step 1) {
            if(j * SMALL_BOXES_PER_BIG_BOX % SMALL_BOXES_PER_BIG_BOX != 0) {
                continue
            }
            val top: Float = j * SMALL_BOXES_PER_BIG_BOX * smallBoxWidth
            canvas.drawLine(
                0.0f,
                top,
                width.toFloat(),
                top,
                selectLinePainter(j * SMALL_BOXES_PER_BIG_BOX)
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The paper colour is filled first so the lines drawn after it stay visible.
        canvas.drawColor(context.getColor(R.color.graph_paper))
        addLines(canvas)
    }
}
