/*
 * Encodes a recording's analysis state and two signal-quality flags into one byte, and decodes
 * them again. The low six bits hold an Analysis code, bit 6 holds PCG quality and bit 7 holds ECG
 * quality. toByte builds the byte by OR-ing the masks onto the code, and parse(Byte) splits it
 * with the same masks. parse(Boolean) turns a plain recording on/off flag into a state with both
 * quality flags false.
 */
package com.dorsazo.library.models

data class RecordingState(
        val state: Analysis,
        val pcgQualityGood:Boolean,
        val ecgQualityGood:Boolean
) {

    enum class Analysis(val value:Int) {

        invalid (-1),
        noRecordingInProgress (0),
        recordingInProgress (1),
        done (2),
        analyzing (3),
        noAbnormalities (4),
        murmur (5),
        structuralMurmur (6),
        aFib (7),
        tachycardia (8),
        bradycardia (9),
        abnormalRhythm (10),
        lowEF (11),
        multipleFindings (12),
        poorSignal (13),
        savingFailed (14),
        analysisUnavailable (15),
        /**
         * 63 is the largest code that fits in STATE_MASK. Every code must stay within 0..63, or it
         * would overwrite the quality bits.
         */
        cardiacExamInProgress (63);

        override fun toString(): String {
            return when(this) {
                invalid -> "Invalid"
                noRecordingInProgress -> "No Recording in Progress"
                recordingInProgress -> "Recording in Progress"
                done -> "Done"
                analyzing -> "Analyzing"
                noAbnormalities -> "No Abnormalities"
                murmur -> "Murmur"
                structuralMurmur -> "Structural Murmur"
                aFib -> "Atrial Fibrillation"
                tachycardia -> "Tachycardia"
                bradycardia -> "Bradycardia"
                abnormalRhythm -> "Abnormal Rhythm"
                lowEF -> "Low Ejection Fraction"
                multipleFindings -> "Multiple Findings"
                poorSignal -> "Poor Signal"
                savingFailed -> "Saving Failed"
                analysisUnavailable -> "Analysis Unavailable"
                cardiacExamInProgress -> "Cardiac Exam in Progress"
            }
        }

        companion object {
            /**
             * Any code without a matching entry, such as 16 through 62, maps to invalid instead of
             * throwing.
             */
            fun fromInt(value: Int) = Analysis.values().find { it.value == value } ?: invalid
        }

    }

    fun toByte(): Byte {
        // For invalid, this returns -1 straight away, so the quality flags are never applied to
        // that state.
        if (state == Analysis.invalid) return -1

        var value = state.value
        if (pcgQualityGood) {
            value = value or PCG_QUALITY_MASK
        }
        if (ecgQualityGood) {
            value = value or ECG_QUALITY_MASK
        }
        // Example: murmur (5) with good PCG and ECG gives 5 or 0x40 or 0x80 = 0xC5, which narrows
        // to the signed byte -59.
        return value.toByte()
    }

    companion object {
        const val STATE_MASK = 0x3f // 0b00111111
        const val PCG_QUALITY_MASK = 0x40 // 0b01000000
        const val ECG_QUALITY_MASK = 0x80 // 0b10000000

        /**
         * toInt() sign-extends, but each mask keeps only low-byte bits. So -59 (0xC5) parses back
         * to murmur with both quality flags true.
         */
        @JvmStatic fun parse(value: Byte) : RecordingState {
            return RecordingState(
                    state = Analysis.fromInt(value.toInt() and STATE_MASK),
                    pcgQualityGood = value.toInt() and PCG_QUALITY_MASK != 0,
                    ecgQualityGood = value.toInt() and ECG_QUALITY_MASK != 0)
        }

        @JvmStatic fun parse(value: Boolean) : RecordingState {
            return if (value) {
                RecordingState(
                        state = Analysis.recordingInProgress,
                        pcgQualityGood = false,
                        ecgQualityGood = false)
            } else {
                RecordingState(
                        state = Analysis.noRecordingInProgress,
                        pcgQualityGood = false,
                        ecgQualityGood = false)
            }
        }
    }
}
