/*
 * Routes one auto-record update to listener callbacks. A non-null message produces a results map
 * that goes to onRecordingNotification. Otherwise the state selects exactly one state callback,
 * with notInitialized calling nothing. Null data calls nothing at all.
 */
package com.dorsazo.library.device

import com.dorsazo.library.interfaces.EDAutoRecordManagerListener
import com.dorsazo.library.models.CEAutoRecordData
import com.dorsazo.library.utils.EDCEAutoRecordManager

/**
 * Two states throw IllegalStateException when the value they need is missing, so callers must be
 * ready for that exception.
 */
suspend fun EDDevice.handleCEAutoRecordData(
    data: CEAutoRecordData?,
    listener: EDAutoRecordManagerListener
) {
    // A present message takes precedence, and the state is not consulted in this branch.
    if (data?.message != null) {
        val results = HashMap<String, String>()
        // A non-null reason suppresses every file path, so the map holds only msg set to the
        // reason. For example, reason "x" with message "y" gives {msg=x}.
        data.reason?.let {
            results["msg"] = it
        } ?: run {
            // Without a reason, msg is the message, which is non-null here, plus one key per
            // non-null file path. Null paths leave their keys absent.
            data.message?.let {
                results["msg"] = it
            }
            data.unfilteredAudioAbsoluteFilePath?.let {
                results["pcg_unfiltered"] = it
            }
            data.unfilteredEcgAbsoluteFilePath?.let {
                results["ecg_unfiltered"] = it
            }
            data.unfilteredEcgLead2AbsoluteFilePath?.let {
                results["ecg_lead_two_unfiltered"] = it
            }
            data.unfilteredEcgLead3AbsoluteFilePath?.let {
                results["ecg_lead_three_unfiltered"] = it
            }
            data.filteredAudioAbsoluteFilePath?.let {
                results["pcg_filtered"] = it
            }
            data.filteredEcgAbsoluteFilePath?.let {
                results["ecg_filtered"] = it
            }
            data.filteredEcgLead2AbsoluteFilePath?.let {
                results["ecg_lead_two_filtered"] = it
            }
            data.filteredEcgLead3AbsoluteFilePath?.let {
                results["ecg_lead_three_filtered"] = it
            }
            data.bleSaveDataFilePath?.let {
                results["ble_save_data"] = it
            }
        }
        // The listener receives the map even when it holds only msg.
        listener.onRecordingNotification(results)
    } else {
        // Data with a null message lands here, and null data falls through without any callback.
        data?.let {
            when (it.state) {
                EDCEAutoRecordManager.CEAutoRecordState.notInitialized -> {
                    // no operation required on not initialized
                }
                EDCEAutoRecordManager.CEAutoRecordState.initialized -> {
                    listener.onInitialized()
                }
                EDCEAutoRecordManager.CEAutoRecordState.windowingStart -> {
                    listener.onWindowingStart()
                }
                EDCEAutoRecordManager.CEAutoRecordState.windowingInProgress -> {
                    listener.onWindowingInProgress()
                }
                EDCEAutoRecordManager.CEAutoRecordState.recordingCountdown -> {
                    // This state requires recordingCountdown. A null value throws instead of
                    // skipping the callback.
                    data.recordingCountdown?.let { countdown ->
                        listener.onRecordingCountdown(countdown)
                    }
                        ?: throw IllegalStateException("Recording Countdown state incompatible with null recordingCountdown")
                }
                EDCEAutoRecordManager.CEAutoRecordState.startedRecording -> {
                    // Likewise, startedRecording requires recordingDuration, and a null value
                    // throws before any listener call.
                    data.recordingDuration?.let { duration ->
                        listener.onStartedRecording(duration)
                    }
                        ?: throw IllegalStateException("Started Recording state incompatible with null recordingDuration")
                }
                EDCEAutoRecordManager.CEAutoRecordState.intermission -> {
                    listener.onIntermission()
                }
                EDCEAutoRecordManager.CEAutoRecordState.deviceOffBody -> {
                    listener.onDeviceOffBody()
                }
                EDCEAutoRecordManager.CEAutoRecordState.deviceOnBody -> {
                    listener.onDeviceOnBody()
                }
                EDCEAutoRecordManager.CEAutoRecordState.preparingToRecord -> {
                    listener.onPreparingToRecord()
                }
                EDCEAutoRecordManager.CEAutoRecordState.preparingForOffBody -> {
                    listener.onPreparingForOffBody()
                }
                EDCEAutoRecordManager.CEAutoRecordState.poorSignal -> {
                    listener.onPoorSignal()
                }
                EDCEAutoRecordManager.CEAutoRecordState.timeout -> {
                    listener.onTimeout()
                }
            }
        }
    }
}
