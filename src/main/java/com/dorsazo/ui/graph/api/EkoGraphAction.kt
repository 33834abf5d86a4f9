/*
 * Enumerates two graph action values, waveform and playback, carrying no data.
 */
package com.dorsazo.ui.graph.api

enum class EkoGraphAction {
    waveform,
    playback
}
