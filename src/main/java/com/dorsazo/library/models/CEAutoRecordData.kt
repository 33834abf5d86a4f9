/*
 * Holds one immutable snapshot of auto-record progress. Only state must be given; every other
 * field stays null unless set, so readers must null-check whatever a given state leaves out.
 */
package com.dorsazo.library.models

import com.dorsazo.library.utils.AutoRecordTriggeredType
import com.dorsazo.library.utils.EDCEAutoRecordManager

/**
 * timestamp defaults to System.nanoTime(), a monotonic clock reading that orders snapshots but is
 * not wall-clock time.
 */
data class CEAutoRecordData(
    val timestamp: Long = System.nanoTime(),
    val state: EDCEAutoRecordManager.CEAutoRecordState,
    val triggeredType: AutoRecordTriggeredType? = null,
    val recordingCountdown: Int? = null,
    val recordingDuration: Long? = null,
    val filteredAudioAbsoluteFilePath: String? = null,
    val filteredEcgAbsoluteFilePath: String? = null,
    val filteredEcgLead2AbsoluteFilePath: String? = null,
    val filteredEcgLead3AbsoluteFilePath: String? = null,
    val unfilteredAudioAbsoluteFilePath: String? = null,
    val unfilteredEcgAbsoluteFilePath: String? = null,
    val unfilteredEcgLead2AbsoluteFilePath: String? = null,
    val unfilteredEcgLead3AbsoluteFilePath: String? = null,
    val upsampledAudioAbsoluteFilePath: String? = null,
    val bleSaveDataFilePath: String? = null,
    val message: String? = null,
    val reason: String? = null
)
