/*
 * Feeds every value of a StreamingData state flow, null included, to handleStreamingData for the
 * given device.
 */
package com.dorsazo.library.device

import com.dorsazo.library.models.StreamingData
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

internal suspend fun collectStreamingData(
    data: StateFlow<StreamingData?>,
    device: EDDevice,
) {
    // A StateFlow never completes, so this collection ends only when the calling coroutine is
    // cancelled.
    data
        .onEach { streamingData ->
            handleStreamingData(device, streamingData)
        }.cancellable()
        .collect()
}
