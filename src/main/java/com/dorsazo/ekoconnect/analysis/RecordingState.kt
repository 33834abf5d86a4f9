/*
 * Holds a recording's analysis state together with two signal-quality flags, and converts it into
 * the library's own RecordingState model. The nested Analysis enum pairs each state with an
 * integer index. fromInt turns an incoming integer into a constant, and toString gives a display
 * label. toEDAnalysisState maps each constant to the library enum constant of the same name, and
 * toEDRecordingState uses that mapping to build the library object.
 */
package com.dorsazo.ekoconnect.analysis

public data class RecordingState(
    val state: Analysis,
    val pcgQualityGood: Boolean,
    val ecgQualityGood: Boolean,
) {
    /**
     * The indices run without gaps from -1 to 15, plus one outlier. fromInt matches on index and
     * returns the first constant in declaration order, so each new constant needs an index no
     * other constant uses.
     */
    public enum class Analysis(public val index: Int) {
        invalid(-1),
        noRecordingInProgress(0),
        recordingInProgress(1),
        done(2),
        analyzing(3),
        noAbnormalities(4),
        murmur(5),
        structuralMurmur(6),
        aFib(7),
        tachycardia(8),
        bradycardia(9),
        abnormalRhythm(10),
        lowEF(11), // Ejection Fraction
        multipleFindings(12),
        poorSignal(13),
        savingFailed(14),
        analysisUnavailable(15),
        /**
         * 0x3F equals 63, so fromInt(63) returns this constant and fromInt(16) through fromInt(62)
         * fall back to invalid.
         */
        cardiacExamInProgress(0x3F);

        /**
         * The when has no else branch, so adding a constant stops compilation until it gets a
         * label here and a mapping in toEDAnalysisState.
         */
        public override fun toString(): String =
            when (this) {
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

        /**
         * Maps one to one by name; the index values are not passed across, so the two enums are
         * linked only through these branches.
         */
        public fun toEDAnalysisState(): com.dorsazo.library.models.RecordingState.Analysis {
            return when (this) {
                invalid -> com.dorsazo.library.models.RecordingState.Analysis.invalid
                noRecordingInProgress -> com.dorsazo.library.models.RecordingState.Analysis.noRecordingInProgress
                recordingInProgress -> com.dorsazo.library.models.RecordingState.Analysis.recordingInProgress
                done -> com.dorsazo.library.models.RecordingState.Analysis.done
                analyzing -> com.dorsazo.library.models.RecordingState.Analysis.analyzing
                noAbnormalities -> com.dorsazo.library.models.RecordingState.Analysis.noAbnormalities
                murmur -> com.dorsazo.library.models.RecordingState.Analysis.murmur
                structuralMurmur -> com.dorsazo.library.models.RecordingState.Analysis.structuralMurmur
                aFib -> com.dorsazo.library.models.RecordingState.Analysis.aFib
                tachycardia -> com.dorsazo.library.models.RecordingState.Analysis.tachycardia
                bradycardia -> com.dorsazo.library.models.RecordingState.Analysis.bradycardia
                abnormalRhythm -> com.dorsazo.library.models.RecordingState.Analysis.abnormalRhythm
                lowEF -> com.dorsazo.library.models.RecordingState.Analysis.lowEF
                multipleFindings -> com.dorsazo.library.models.RecordingState.Analysis.multipleFindings
                poorSignal -> com.dorsazo.library.models.RecordingState.Analysis.poorSignal
                savingFailed -> com.dorsazo.library.models.RecordingState.Analysis.savingFailed
                analysisUnavailable -> com.dorsazo.library.models.RecordingState.Analysis.analysisUnavailable
                cardiacExamInProgress -> com.dorsazo.library.models.RecordingState.Analysis.cardiacExamInProgress
            }
        }

        public companion object {
            /**
             * Scans all constants in a linear search. Any unmatched value, such as 16 or -5,
             * yields invalid instead of throwing, and fromInt(-1) also yields invalid, so a caller
             * cannot tell the two cases apart.
             */
            public fun fromInt(value: Int): Analysis = values().firstOrNull { it.index == value } ?: invalid
        }
    }

    /**
     * Only state is translated; both quality flags are copied across unchanged.
     */
    fun toEDRecordingState(): com.dorsazo.library.models.RecordingState {
        return com.dorsazo.library.models.RecordingState(
            state.toEDAnalysisState(),
            pcgQualityGood,
            ecgQualityGood
        )
    }
}
