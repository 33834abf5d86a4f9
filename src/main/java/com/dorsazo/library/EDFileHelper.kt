package com.dorsazo.library

import android.content.Context
import java.io.File

/**
 * Where a recording session's files live: one WAV file per signal and kind in the app's cache
 * directory, named like the library's raw sample recordings, e.g. "filteredtemp_record_audio.wav".
 */
object EDFileHelper {

    enum class RecordingType(val fileSuffix: String, val extension: String) {
        Audio("audio", "wav"),
        ECG("ecg", "wav"),
        ECG_Lead2("ecg_lead2", "wav"),
        ECG_Lead3("ecg_lead3", "wav"),
        /** The raw BLE packets of a session, not a WAV file. */
        BLE("ble", "bin")
    }

    @Suppress("EnumEntryName")
    enum class RecordingKind {
        filtered, unfiltered, upsampled
    }

    /**
     * The cached file of one signal and kind; the same arguments always give the same file, so a
     * new session overwrites the last one. isFiltered is kept for the callers; the kind names the
     * file.
     */
    fun getCachedRecordingFile(
        context: Context,
        isFiltered: Boolean,
        recordingType: RecordingType,
        recordingKind: RecordingKind
    ): File? {
        val directory = context.cacheDir ?: return null
        return File(directory, "${recordingKind.name}temp_record_${recordingType.fileSuffix}.${recordingType.extension}")
    }

    fun removeIfExists(file: File?) {
        if (file?.exists() == true) {
            file.delete()
        }
    }
}
