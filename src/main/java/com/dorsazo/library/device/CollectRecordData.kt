/*
 * Collects the stream manager's record data flow and passes each item, with the device and the
 * possibly null listener, to handleRecordData.
 */
package com.dorsazo.library.device

import com.dorsazo.library.EDRecordStreamManager
import com.dorsazo.library.interfaces.EDStartRecordingListener
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

internal suspend fun collectRecordData(
    recordStreamManager: EDRecordStreamManager,
    device: EDDevice,
    listener: EDStartRecordingListener?,
) {
    // cancellable() checks for cancellation before each emission, so a cancelled caller stops here
    // even if the flow itself does not check.
    recordStreamManager
        .recordDataFlow
        .onEach { recordData ->
            handleRecordData(device, listener, recordData)
        }.cancellable()
        .collect()
}
