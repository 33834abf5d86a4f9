/*
 * Immutable width and height pair convertible to Android's SizeF.
 */
package com.dorsazo.ui.graph.api

data class SizeF(val width: Float, val height: Float) {

    fun toAndroidSizeF() : android.util.SizeF {
        return android.util.SizeF(width, height)
    }
}
