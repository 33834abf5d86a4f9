/*
 * Enumerates playback states, with UNKNOWN kept as a separate fourth value.
 */
package com.dorsazo.ui.graph.api

enum class EkoGraphPlaybackState {
    PLAYING,
    PAUSED,
    COMPLETED,
    UNKNOWN
}
