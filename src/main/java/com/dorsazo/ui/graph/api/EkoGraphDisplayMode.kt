/*
 * Lists graph display modes, each tagged with a position number, and maps each mode to the ordered
 * signals it draws; fromInt turns a stored number back into a mode.
 */
package com.dorsazo.ui.graph.api

enum class EkoGraphDisplayMode(val position: Int) {
    ecgOnly(1),
    twoLeadECG(5),
    threeLeadECG(3),
    audioOnly(0),
    audioAndECG(2),
    audioAndTwoLeadECG(6),
    audioAndThreeLeadECG(4);

    // Not exposed to api consumer
    internal fun toSignals(): Array<EkoGraphSignal> {
        // Combined modes put ECG signals before pcg, so audioAndECG yields [ecg1, pcg];
        // toGraphIndex relies on this order.
        return when(this) {
            ecgOnly -> arrayOf(EkoGraphSignal.ecg1)
            audioOnly -> arrayOf(EkoGraphSignal.pcg)
            audioAndECG -> ecgOnly.toSignals() + audioOnly.toSignals()
            twoLeadECG -> arrayOf(EkoGraphSignal.ecg1, EkoGraphSignal.ecg2)
            threeLeadECG -> arrayOf(EkoGraphSignal.ecg1, EkoGraphSignal.ecg2, EkoGraphSignal.ecg3)
            audioAndTwoLeadECG -> twoLeadECG.toSignals() + audioOnly.toSignals()
            audioAndThreeLeadECG -> threeLeadECG.toSignals() + audioOnly.toSignals()
        }
    }

    companion object {
        fun fromInt(num: Int): EkoGraphDisplayMode {
            // Numbers matching no position, such as 7 or -1, fall back to audioOnly.
            return values().firstOrNull { it.position == num } ?: audioOnly
        }
    }
}
