/*
 * Drains the record manager's CE auto-record flow, passing each emitted item and the listener to
 * handleCEAutoRecordData on this device.
 */
package com.dorsazo.library.device

import com.dorsazo.library.interfaces.EDAutoRecordManagerListener
import com.dorsazo.library.utils.EDCEAutoRecordManager
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

internal suspend fun EDDevice.collectCEAutoRecordData(
    recordManager: EDCEAutoRecordManager,
    listener: EDAutoRecordManagerListener,
) {
    // Suspends until the flow completes or the calling coroutine is cancelled.
    recordManager
        .ceAutoRecordDataFlow
        .onEach { recordData ->
            handleCEAutoRecordData(recordData, listener)
        }.cancellable()
        .collect()
}
