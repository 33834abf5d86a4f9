/*
 * Holds the fixed strings the report helpers match against: exact classification titles, rating
 * words, and the expected classification messages for heart sound, ECG and heart rate results.
 */
package com.dorsazo.ekoconnect.analysis

import java.util.Locale

internal object AnalysisConstants {
    const val CLASSIFICATION_ECG_ANALYSIS = "ECG Analysis"
    const val CLASSIFICATION_HEART_SOUND_ANALYSIS = "Heart Sound Analysis"
    const val CLASSIFICATION_HEART_RATE_ANALYSIS = "Heart Rate Analysis"
    const val CLASSIFICATION_EJECTION_FRACTION_ANALYSIS = "Ejection Fraction Analysis"

    const val CLASSIFICATION_RATING_NORMAL = "normal"
    const val CLASSIFICATION_RATING_ABNORMAL = "abnormal"
    const val CLASSIFICATION_RATING_UNKNOWN = "categoriesunknown"

    /**
     * Lowercased once with Locale.ROOT because the ECG and heart sound mappers lowercase each
     * incoming message the same way before matching it in a when.
     */
    val MURMUR_DETECTED = "Murmur Detected".lowercase(Locale.ROOT)
    val STRUCTURAL_MURMUR_DETECTED = "Structural Murmur Detected".lowercase(Locale.ROOT)
    val NO_MURMUR_DETECTED = "No Murmur Detected".lowercase(Locale.ROOT)
    val POOR_HEART_SOUND_SIGNAL = "Poor Heart Sound Signal".lowercase(Locale.ROOT)
    val ATRIAL_FIBRILLATION = "Atrial Fibrillation".lowercase(Locale.ROOT)
    val LOW_EF = "Low EF".lowercase(Locale.ROOT)
    val NORMAL_SINUS_RHYTHM = "Normal Sinus Rhythm".lowercase(Locale.ROOT)
    val POOR_ECG_SIGNAL = "Poor ECG Signal".lowercase(Locale.ROOT)
    val UNCLASSIFIED_ECG = "Unclassified ECG".lowercase(Locale.ROOT)

    /**
     * Kept lowercase; the heart rate mapper compares messages against these ignoring case.
     */
    const val BRADYCARDIA = "bradycardia"
    const val TACHYCARDIA = "tachycardia"
}
