/*
 * Draws one vertical line down the horizontal centre of the view, in a colour and stroke width
 * that can be changed at runtime.
 */
package com.dorsazo.ui.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class EkoGraphPlaybackLine : View {
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Setting this or lineWidth calls invalidate, so the next draw uses the new value; onDraw
     * copies both into the shared paint on every pass.
     */
    var lineColor: Color = Color.valueOf(0.204f, 0.651f, 0.969f, 1.0f)
        set(value) {
            field = value
            invalidate()
        }
    var lineWidth: Float = 1f
        set(value) {
            field = value
            invalidate()
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.strokeWidth = lineWidth
        paint.color = lineColor.toArgb()
        paint.style = Paint.Style.STROKE
        canvas.drawLine(
            width / 2f,
            0.0f,
            width / 2f,
            height.toFloat(),
            paint
        )
    }
}
