/*
 * Finishes a recording on the device and reports how it ended. For each non-null RecordData, the
 * device is marked as not recording and its record manager is cleared. The gain lists are copied
 * when the outcome allows it, and the listener receives one callback chosen by the record's flags.
 */
package com.dorsazo.library.device

import com.dorsazo.library.interfaces.EDStartRecordingListener
import com.dorsazo.library.models.RecordData

internal fun handleRecordData(
    device: EDDevice,
    listener: EDStartRecordingListener?,
    recordData: RecordData?,
) {
    // A null item leaves all device state untouched and notifies nobody.
    if (recordData == null) return
    with(device) {
        isRecording = false
        recordManager = null
        // Gains are kept on data loss or on clean completion, but not when only an exception is
        // set; for example, dataLoss false with an exception leaves the previous gains in place.
        if (recordData.dataLoss || recordData.exception == null) {
            // toList() builds a new list, so later changes to the record's source collections do
            // not reach the device.
            audioGainsUnfiltered = recordData.audioGainsUnfiltered?.toList()
            audioGainsFiltered = recordData.audioGainsFiltered?.toList()
        }
    }

    when {
        // dataLoss is checked first, so a record with both dataLoss and an exception reports
        // onDataLoss, not onError.
        recordData.dataLoss ->
            listener?.onDataLoss(
                recordData.filteredAudioFile,
                recordData.filteredEcgFile,
                recordData.filteredEcgLead2File,
                recordData.filteredEcgLead3File,
                recordData.unfilteredAudioFile,
                recordData.unfilteredEcgFile,
                recordData.unfilteredEcgLead2File,
                recordData.unfilteredEcgLead3File,
                recordData.upsampledAudioFile,
                recordData.bleSaveDataFile,
            )

        recordData.exception != null ->
            listener?.onError(recordData.exception)

        else ->
            listener?.onRecordTimeEnd(
                recordData.filteredAudioFile,
                recordData.filteredEcgFile,
                recordData.filteredEcgLead2File,
                recordData.filteredEcgLead3File,
                recordData.unfilteredAudioFile,
                recordData.unfilteredEcgFile,
                recordData.unfilteredEcgLead2File,
                recordData.unfilteredEcgLead3File,
                recordData.upsampledAudioFile,
                recordData.bleSaveDataFile,
            )
    }
}
