/*
 * Holds a channel's audio and ECG WAV files and an optional mean heart rate, which
 * isMeanHeartRateAvailable marks as set.
 */
package com.pelbefen.filter

class AuscultationRecordingData {
    var audioWAVFile: WAVFile? = null
        internal set
    var ecgWAVFile: WAVFile? = null
        internal set
    var isMeanHeartRateAvailable = false
        internal set
    var meanHeartRate: Int = 0
        internal set
    var filterChannel: AuscultationFilterChannel = AuscultationFilterChannel.UNDEFINED
        internal set

    /**
     * True when either file is non-null with a valid format; both null gives false.
     */
    fun readyForExport(): Boolean {
        audioWAVFile?.let {
            if (it.isFileFormatValid()) {
                return true
            }
        }

        ecgWAVFile?.let {
            if (it.isFileFormatValid()) {
                return true
            }
        }

        return false
    }
}
