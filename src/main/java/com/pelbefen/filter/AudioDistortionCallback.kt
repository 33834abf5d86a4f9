/*
 * Single-method listener that receives the new distortion flag whenever the detector's verdict
 * changes.
 */
package com.pelbefen.filter

internal fun interface AudioDistortionCallback {
    fun onAudioDistortionUpdate(isDistorted: Boolean)
}
