/*
 * Immutable float rectangle with cached size and centre, convertible to Android's RectF.
 */
package com.dorsazo.ui.graph.api

data class RectF(val left: Float = 0f,
                 val top: Float = 0f,
                 val right: Float = 0f,
                 val bottom: Float = 0f) {

    /**
     * Zero or inverted extent counts as empty, e.g. left 5 and right 5; the fields never change,
     * so cached values stay correct.
     */
    val isEmpty: Boolean by lazy { left >= right || top >= bottom }

    val width: Float by lazy { right - left }

    val height: Float by lazy { bottom - top }

    val centerX: Float by lazy { (left + right) * 0.5f }

    val centerY: Float by lazy { (top + bottom) * 0.5f }

    // Set the rectangle to (0,0,0,0)
    fun setEmpty(): RectF {
        // Returns a new zero rectangle and leaves the receiver unchanged, so callers must use the
        // result.
        return this.copy(0f, 0f, 0f, 0f)
    }

    fun toAndroidRectF() : android.graphics.RectF {
        return android.graphics.RectF(left, top, right, bottom)
    }
}
