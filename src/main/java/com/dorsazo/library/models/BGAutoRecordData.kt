package com.dorsazo.library.models

import com.dorsazo.library.utils.AutoRecordTriggeredType
import com.dorsazo.library.utils.EDBGAutoRecordManager

/**
 * A data model for the state of EDBGAutoRecordManager
 * @property timestamp Timestamp of when the object was created
 * @property state State of EDBGAutoRecordManager when the object was created
 * @property triggeredType Contains the type of auto-trigger event was that caused the recording to begin
 * @property recordingCountdown A value indicating how long an auto-triggered recording must still run for
 * @property recordingDuration A value indicating the total duration of an auto-triggered recording
 * @property filteredAudioAbsoluteFilePath Path where the filtered audio has been saved to
 * @property filteredEcgAbsoluteFilePath Path where filtered ECG has been saved to
 * @property filteredEcgLead2AbsoluteFilePath Path where filtered ECG Lead2 has been saved to
 * @property filteredEcgLead3AbsoluteFilePath Path where filtered ECG Lead3 has been saved to
 * @property unfilteredAudioAbsoluteFilePath Path where unfiltered audio has been saved to
 * @property unfilteredEcgAbsoluteFilePath Path where unfiltered ECG has been saved to
 * @property unfilteredEcgLead2AbsoluteFilePath Path where unfiltered ECG Lead2 has been saved to
 * @property unfilteredEcgLead3AbsoluteFilePath Path where unfiltered ECG Lead3 has been saved to
 * @property upsampledFilePath Path where upsampled ECG has been saved to
 * @property bleSaveDataFilePath Path where the Ble save data is saved to
 * @property audioGainsUnfiltered List holding gains applied to unfiltered audio
 * @property audioGainsFiltered List holding gains applied to filtered audio
 * @property message Description of the object's context
 * @property reason Indicates why the object was created
 * @property reasonDescription A String description of the object's context
 * @property exception Indicates any exception that was thrown within the BGAutoRecord-related
 * workflow
 */
data class BGAutoRecordData(
    val timestamp: Long = System.nanoTime(),
    val state: EDBGAutoRecordManager.BGAutoRecordState,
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
    val upsampledFilePath: String? = null,
    val bleSaveDataFilePath: String? = null,
    var audioGainsUnfiltered: List<Double>? = null,
    var audioGainsFiltered: List<Double>? = null,
    val message: String? = null,
    val reason: ErrorReason? = null,
    val reasonDescription: String? = null,
    val exception: Exception? = null
) {

    /**
     * Set of possible reasons why a BGAutoRecordData object is created
     * @property invalidInputTime No data available at given timestamp
     * @property currentlyStreamingToDevice A lossless data stream is in progress, so playback is not possible
     * @property noStreamFromDevice A stream from the device is not currently active, so playing back an auto record is not possible
     * @property dataLoss Data loss detected in a live stream of data from the device
     * @property aborted The auto recording was aborted
     */
    enum class ErrorReason {
        /**
         * These names stay in lower camel case, so name and valueOf use exactly these spellings.
         * Renaming a constant changes the string that callers compare or store. A record with no
         * failure carries a null reason instead of one of these values.
         */
        invalidInputTime,
        currentlyStreamingToDevice,
        noStreamFromDevice,
        dataLoss,
        /**
         * Adding a new constant after aborted leaves the existing ordinals unchanged. Inserting
         * one earlier shifts the ordinal and compareTo order of every constant after it.
         */
        aborted
    }
}
