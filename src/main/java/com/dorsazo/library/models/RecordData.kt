/*
 * Holds what one recording session produced: optional filtered, unfiltered and upsampled audio and
 * ECG lead files, a saved BLE data file, audio gain lists, a data-loss flag and any exception
 * raised.
 */
package com.dorsazo.library.models

import java.io.File

/**
 * The default timestamp comes from System.nanoTime(), so it orders records only within one process
 * run. The two gain lists are var, so they can be filled in after construction.
 */
data class RecordData(
    val timestamp:Long = System.nanoTime(),
    val filteredAudioFile: File? = null,
    val filteredEcgFile: File? = null,
    val filteredEcgLead2File: File? = null,
    val filteredEcgLead3File: File? = null,
    val unfilteredAudioFile: File? = null,
    val unfilteredEcgFile: File? = null,
    val unfilteredEcgLead2File: File? = null,
    val unfilteredEcgLead3File: File? = null,
    val upsampledAudioFile: File? = null,
    val bleSaveDataFile: File? = null,
    var audioGainsUnfiltered: List<Double>? = null,
    var audioGainsFiltered: List<Double>? = null,
    val dataLoss: Boolean = false,
    val exception: Exception? = null
)
