/*
 * Converts filter modes between one general enum, integer codes 0 to 6, and EDLibCore's Core2 and
 * Duo mode types. The codes form one shared space: Core2 uses 0 to 2 and Duo uses 3 to 6, matching
 * the general enum's codes. Each conversion sends values outside its range, including null, to a
 * not-reported value or -1 instead of throwing.
 */
package com.dorsazo.library.device.enums

import com.dorsazo.library.EDLibCore

/**
 * Describes the filter modes supported by EDDevice. Certain filter modes are only supported by
 * certain device types.
 */
enum class EDFilterMode {
    /**
     * Fallback for codes or modes with no match; toString gives an empty string for it and
     * modeFromFilterMode gives -1.
     */
    EDFilterModeNotReportedOrApplicable,
    EDFilterModeWide,
    EDFilterModeCardiac,
    EDFilterModePulmonary,
    EDFilterModeDiaphragm,
    EDFilterModeBell,
    EDFilterModeMidrange,
    EDFilterModeExtended;

    /**
     * Display names; Bell shows as "Bellmode", and the fallback entry prints as an empty string.
     */
    override fun toString(): String =
        when (this) {
            EDFilterModeWide -> "Wide"
            EDFilterModeCardiac -> "Cardiac"
            EDFilterModePulmonary -> "Pulmonary"
            EDFilterModeDiaphragm -> "Diaphragm"
            EDFilterModeBell -> "Bellmode"
            EDFilterModeMidrange -> "Midrange"
            EDFilterModeExtended -> "Extended"
            else -> ""
        }

    companion object {
        /**
         * Inverse of modeFromFilterMode(EDFilterMode): 0 gives Wide, 6 gives Extended, and -1 or 7
         * give the not-reported entry.
         */
        fun filterModeFromInt(filterMode: Int): EDFilterMode =
            when (filterMode) {
                0 -> EDFilterModeWide
                1 -> EDFilterModeCardiac
                2 -> EDFilterModePulmonary
                3 -> EDFilterModeDiaphragm
                4 -> EDFilterModeBell
                5 -> EDFilterModeMidrange
                6 -> EDFilterModeExtended
                else -> EDFilterModeNotReportedOrApplicable
            }

        /**
         * Takes a nullable mode; null and the not-reported entry both give -1, so -1 marks the
         * absence of a mode.
         */
        fun modeFromFilterMode(filterMode: EDFilterMode?): Int =
            when (filterMode) {
                EDFilterModeWide -> 0
                EDFilterModeCardiac -> 1
                EDFilterModePulmonary -> 2
                EDFilterModeDiaphragm -> 3
                EDFilterModeBell -> 4
                EDFilterModeMidrange -> 5
                EDFilterModeExtended -> 6
                else -> -1
            }

        /**
         * Accepts codes 0 to 2 only; a Duo code such as 3 falls through to the Core2 not-reported
         * mode.
         */
        fun core2FilterModeFromInt(filterMode: Int) =
            when (filterMode) {
                0 -> EDLibCore.EDCore2FilterMode.EDFilterModeCore2Wide
                1 -> EDLibCore.EDCore2FilterMode.EDFilterModeCore2Cardiac
                2 -> EDLibCore.EDCore2FilterMode.EDFilterModeCore2Pulmonary
                else -> EDLibCore.EDCore2FilterMode.EDFilterModeCore2NotReportedOrApplicable
            }

        /**
         * Overload chosen by argument type; Core2 modes share codes 0 to 2 with the general Wide,
         * Cardiac and Pulmonary.
         */
        fun modeFromFilterMode(filterMode: EDLibCore.EDCore2FilterMode?) =
            when (filterMode) {
                EDLibCore.EDCore2FilterMode.EDFilterModeCore2Wide -> 0
                EDLibCore.EDCore2FilterMode.EDFilterModeCore2Cardiac -> 1
                EDLibCore.EDCore2FilterMode.EDFilterModeCore2Pulmonary -> 2
                else -> -1
            }

        /**
         * Accepts codes 3 to 6 only, matching the general Diaphragm to Extended codes; 0 to 2 give
         * the Duo not-reported mode.
         */
        fun duoFilterModeFromInt(filterMode: Int) =
            when (filterMode) {
                3 -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoDiaphragm
                4 -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoBell
                5 -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoMidrange
                6 -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoExtended
                else -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoNotReportedOrApplicable
            }

        /**
         * Returns 3 to 6 or -1, staying clear of the Core2 range so both families fit one code
         * space.
         */
        fun modeFromFilterMode(filterMode: EDLibCore.EDDuoFilterMode?) =
            when (filterMode) {
                EDLibCore.EDDuoFilterMode.EDFilterModeDuoDiaphragm -> 3
                EDLibCore.EDDuoFilterMode.EDFilterModeDuoBell -> 4
                EDLibCore.EDDuoFilterMode.EDFilterModeDuoMidrange -> 5
                EDLibCore.EDDuoFilterMode.EDFilterModeDuoExtended -> 6
                else -> -1
            }

        /**
         * Keeps only the three Core2 modes; for example Bell maps to the Core2 not-reported value
         * rather than failing.
         */
        fun core2FilterModeFromFilterMode(filterMode: EDFilterMode) =
            when (filterMode) {
                EDFilterModeWide -> EDLibCore.EDCore2FilterMode.EDFilterModeCore2Wide
                EDFilterModeCardiac -> EDLibCore.EDCore2FilterMode.EDFilterModeCore2Cardiac
                EDFilterModePulmonary -> EDLibCore.EDCore2FilterMode.EDFilterModeCore2Pulmonary
                else -> EDLibCore.EDCore2FilterMode.EDFilterModeCore2NotReportedOrApplicable
            }

        /**
         * Duo counterpart; Wide, Cardiac and Pulmonary have no Duo form and map to not-reported.
         */
        fun duoFilterModeFromFilterMode(filterMode: EDFilterMode): EDLibCore.EDDuoFilterMode {
            return when (filterMode) {
                EDFilterModeDiaphragm -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoDiaphragm
                EDFilterModeBell -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoBell
                EDFilterModeMidrange -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoMidrange
                EDFilterModeExtended -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoExtended
                else -> EDLibCore.EDDuoFilterMode.EDFilterModeDuoNotReportedOrApplicable
            }
        }

        /**
         * Null and the Core2 not-reported value both give the general not-reported entry.
         */
        fun filterModeFromCore2FilterMode(filterMode: EDLibCore.EDCore2FilterMode?) =
            when (filterMode) {
                EDLibCore.EDCore2FilterMode.EDFilterModeCore2Wide -> EDFilterModeWide
                EDLibCore.EDCore2FilterMode.EDFilterModeCore2Cardiac -> EDFilterModeCardiac
                EDLibCore.EDCore2FilterMode.EDFilterModeCore2Pulmonary -> EDFilterModePulmonary
                else -> EDFilterModeNotReportedOrApplicable
            }

        /**
         * Round trip with duoFilterModeFromFilterMode holds for Diaphragm, Bell, Midrange and
         * Extended; any other mode comes back as not-reported.
         */
        fun filterModeFromDuoFilterMode(filterMode: EDLibCore.EDDuoFilterMode?) =
            when (filterMode) {
                EDLibCore.EDDuoFilterMode.EDFilterModeDuoDiaphragm -> EDFilterModeDiaphragm
                EDLibCore.EDDuoFilterMode.EDFilterModeDuoBell -> EDFilterModeBell
                EDLibCore.EDDuoFilterMode.EDFilterModeDuoMidrange -> EDFilterModeMidrange
                EDLibCore.EDDuoFilterMode.EDFilterModeDuoExtended -> EDFilterModeExtended
                else -> EDFilterModeNotReportedOrApplicable
            }
    }
}
