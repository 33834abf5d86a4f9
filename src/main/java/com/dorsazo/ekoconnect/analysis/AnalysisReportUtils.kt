/*
 * Turns a recording's analysis classifications into one result for display. Each classification is
 * found by its exact title, and its message is mapped to a heart sound, ECG or heart rate result.
 * getAnalysisUIResults combines the three by priority: a qualifying poor signal first, then a lone
 * abnormal finding from one source, then two or more abnormal findings as multipleFindings, else
 * noAbnormalities.
 */
package com.dorsazo.ekoconnect.analysis

import com.dorsazo.ekoconnect.analysis.AnalysisConstants.BRADYCARDIA
import com.dorsazo.ekoconnect.analysis.AnalysisConstants.CLASSIFICATION_ECG_ANALYSIS
import com.dorsazo.ekoconnect.analysis.AnalysisConstants.CLASSIFICATION_HEART_RATE_ANALYSIS
import com.dorsazo.ekoconnect.analysis.AnalysisConstants.CLASSIFICATION_HEART_SOUND_ANALYSIS
import com.dorsazo.ekoconnect.analysis.AnalysisConstants.TACHYCARDIA
import com.dorsazo.ekoconnect.analysis.RecordingState.Analysis
import java.util.Locale

/**
 * True for noAbnormalities or analysisUnavailable, so a missing result counts like a normal one in
 * the poor signal rules.
 */
fun ECRecordingAnalysis.isNormalOrMissingFinding(result: Analysis): Boolean {
    return (result == Analysis.noAbnormalities) || (result == Analysis.analysisUnavailable)
}

/**
 * Results that do not decide the displayed outcome on their own: a poor signal or an unavailable
 * analysis.
 */
fun ECRecordingAnalysis.isIgnorableFinding(result: Analysis): Boolean {
    return (result == Analysis.poorSignal) || (result == Analysis.analysisUnavailable)
}

/**
 * Abnormal findings that count toward multipleFindings; noAbnormalities, poorSignal,
 * analysisUnavailable and any other value return false.
 */
fun ECRecordingAnalysis.isQualifiedMultipleFinding(result: Analysis): Boolean {
    return result == Analysis.murmur ||
        result == Analysis.structuralMurmur ||
        result == Analysis.aFib ||
        result == Analysis.tachycardia ||
        result == Analysis.bradycardia ||
        result == Analysis.lowEF ||
        result == Analysis.abnormalRhythm
}

fun ECRecordingAnalysis.isQualifiedMultipleFindings(
    pcgResult: Analysis,
    ecgResult: Analysis,
    hrResult: Analysis
): Boolean {
    val result1 = isQualifiedMultipleFinding(pcgResult)
    val result2 = isQualifiedMultipleFinding(ecgResult)
    val result3 = isQualifiedMultipleFinding(hrResult)

    // True when at least two of the three qualify, e.g. murmur, aFib, noAbnormalities gives true,
    // while murmur alone gives false.
    return (result1 && result2) || (result2 && result3) || (result1 && result3)
}

fun ECRecordingAnalysis.isQualifiedPoorSignalFinding(
    pcgResult: Analysis,
    ecgResult: Analysis,
    hrResult: Analysis
): Boolean {
    // Qualifies when heart sound and ECG are both poor, when ECG is poor and the others are normal
    // or missing, or when heart sound is poor and ECG is normal or missing; heart sound poorSignal
    // with ECG aFib gives false.
    return (pcgResult == Analysis.poorSignal && ecgResult == Analysis.poorSignal) ||
        (ecgResult == Analysis.poorSignal && isNormalOrMissingFinding(pcgResult) &&
                isNormalOrMissingFinding(hrResult)) ||
        (pcgResult == Analysis.poorSignal && isNormalOrMissingFinding(ecgResult))
}

private fun ECRecordingAnalysis.classificationByTitle(
    title: String
): ECAnalysisClassification? {
    // Returns the first classification whose title equals the given one exactly, case included, or
    // null if none does; later duplicates are ignored.
    for (classification in this.classifications) {
        if (classification.title == title) {
            return classification
        }
    }
    return null
}

fun ECRecordingAnalysis.getECGAnalysis(): ECAnalysisClassification? {
    return this.classificationByTitle(CLASSIFICATION_ECG_ANALYSIS)
}

fun ECRecordingAnalysis.getHeartSoundAnalysis(): ECAnalysisClassification? {
    return this.classificationByTitle(CLASSIFICATION_HEART_SOUND_ANALYSIS)
}

fun ECRecordingAnalysis.getAnalysisHrResult(): Analysis {
    val heartRate = this.classificationByTitle(CLASSIFICATION_HEART_RATE_ANALYSIS)
    // A missing classification or null message falls through to noAbnormalities, so this never
    // returns poorSignal or analysisUnavailable.
    var hrAnalysisResult = heartRate?.message

    return when {
        hrAnalysisResult != null && hrAnalysisResult.compareTo(TACHYCARDIA, ignoreCase = true) == 0 ->
            Analysis.tachycardia
        hrAnalysisResult != null && hrAnalysisResult.compareTo(BRADYCARDIA, ignoreCase = true) == 0 ->
            Analysis.bradycardia

        else -> Analysis.noAbnormalities
    }
}

fun ECRecordingAnalysis.getAnalysisECGResult(): Analysis {
    val ecgAnalysis = this.getECGAnalysis()
    // A missing classification or message becomes an empty string, which matches no constant and
    // yields analysisUnavailable, as does any unrecognised message.
    var ecgAnalysisResult = (ecgAnalysis?.message ?: "").lowercase(Locale.ROOT)

    return when (ecgAnalysisResult) {
        AnalysisConstants.ATRIAL_FIBRILLATION -> Analysis.aFib
        AnalysisConstants.LOW_EF -> Analysis.lowEF
        AnalysisConstants.UNCLASSIFIED_ECG -> Analysis.abnormalRhythm
        AnalysisConstants.NORMAL_SINUS_RHYTHM -> Analysis.noAbnormalities
        AnalysisConstants.POOR_ECG_SIGNAL -> Analysis.poorSignal

        else -> Analysis.analysisUnavailable
    }
}

fun ECRecordingAnalysis.getAnalysisPCGResult(): Analysis {
    val heartSoundAnalysis = this.getHeartSoundAnalysis()
    var pcgAnalysisResult = (heartSoundAnalysis?.message ?: "").lowercase(Locale.ROOT)

    return when (pcgAnalysisResult) {
        AnalysisConstants.MURMUR_DETECTED -> Analysis.murmur
        AnalysisConstants.STRUCTURAL_MURMUR_DETECTED -> Analysis.structuralMurmur
        AnalysisConstants.NO_MURMUR_DETECTED -> Analysis.noAbnormalities
        AnalysisConstants.POOR_HEART_SOUND_SIGNAL -> Analysis.poorSignal

        else -> Analysis.analysisUnavailable
    }
}

@Suppress("ComplexCondition")
fun ECRecordingAnalysis.getAnalysisUIResults(onBodyDetected: Boolean): Analysis {
    return if (classifications.size == 0) {
        Analysis.analysisUnavailable
    } else {
        // Match a hierarchy response algorithm here to prioritise the result types:
        // 1) tachycardia, bradycardia, murmur, structuralMurmur, aFib, abnormalRhythm,
        //    lowEF, multipleFindings [abnormal]
        // 2) noAbnormalities [normal]
        // 3) poorSignal, analysisUnavailable [ambiguous]
        var pcgHR = this.getAnalysisPCGResult()
        var ecgHR = this.getAnalysisECGResult()
        var bpmHR = this.getAnalysisHrResult()

        val pcgNormal = (pcgHR == Analysis.noAbnormalities)
        val ecgNormal = (ecgHR == Analysis.noAbnormalities)
        val bpmNormal = (bpmHR == Analysis.noAbnormalities)

        when {
            // Checked first so a qualifying poor signal wins over single findings, but only with a
            // normal heart rate; tachycardia or bradycardia skip this branch.
            this.isQualifiedPoorSignalFinding(pcgHR, ecgHR, bpmHR) && bpmNormal -> {
                // Only the ECG is poor while heart sound is normal or missing: reported as
                // poorSignal if on the body, otherwise noAbnormalities.
                if (pcgHR != Analysis.poorSignal && ecgHR == Analysis.poorSignal) {
                    if (onBodyDetected) {
                        Analysis.poorSignal
                    } else {
                        Analysis.noAbnormalities
                    }
                } else {
                    Analysis.poorSignal
                }
            }

            (
                !pcgNormal && !isIgnorableFinding(pcgHR) &&
                    (ecgNormal || isIgnorableFinding(ecgHR)) &&
                    (bpmNormal || isIgnorableFinding(bpmHR))
                ) -> {
                // Only the heart sound is abnormal and the others are normal or ignorable, e.g.
                // murmur with analysisUnavailable ECG and normal heart rate gives murmur.
                pcgHR
            }

            (
                (
                    pcgNormal || isIgnorableFinding(pcgHR)
                    ) && !ecgNormal &&
                    (bpmNormal || isIgnorableFinding(bpmHR)) &&
                    !isIgnorableFinding(ecgHR)
                ) -> {
                // Only the ECG is abnormal, e.g. heart sound poorSignal with ECG aFib and normal
                // heart rate gives aFib.
                ecgHR
            }

            (
                (
                    pcgNormal || isIgnorableFinding(pcgHR)
                    ) &&
                    (ecgNormal || isIgnorableFinding(ecgHR)) &&
                    !bpmNormal && !isIgnorableFinding(bpmHR)
                ) -> {
                // Only the heart rate is abnormal, e.g. normal heart sound and ECG with
                // tachycardia gives tachycardia.
                bpmHR
            }
            // Multiple simultaneous findings deemed critical (by hierarchy) will be signalled via
            // the 'multipleFindings' result type.
            this.isQualifiedMultipleFindings(pcgHR, ecgHR, bpmHR) -> {
                Analysis.multipleFindings
            }

            else -> {
                Analysis.noAbnormalities
            }
        }
    }
}
