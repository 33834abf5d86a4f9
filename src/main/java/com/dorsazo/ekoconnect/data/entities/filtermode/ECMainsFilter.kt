/*
 * Converts a mains filter setting between whole hertz values and the library's
 * MainsFilterFrequency in both directions. toInt and toEDMainsFilter map each constant one-to-one.
 * The companion lookups fall back to SixtyHz for anything that is not 50 or FIFTY.
 */
package com.dorsazo.ekoconnect.data.entities.filtermode

import com.pelbefen.filter.MainsFilterFrequency

enum class ECMainsFilter {
    FiftyHz,
    SixtyHz;

    fun toInt(): Int {
        return when (this) {
            FiftyHz -> 50
            SixtyHz -> 60
        }
    }

    internal fun toEDMainsFilter(): MainsFilterFrequency {
        return when (this) {
            FiftyHz -> MainsFilterFrequency.FIFTY
            SixtyHz -> MainsFilterFrequency.SIXTY
        }
    }

    companion object {
        /**
         * Any value other than 50 yields SixtyHz, so this never returns null despite its nullable
         * type; for example, 0, 55 and 60 all give SixtyHz.
         */
        fun fromInt(hertz: Int): ECMainsFilter? {
            return when (hertz) {
                50 -> FiftyHz
                else -> SixtyHz
            }
        }

        /**
         * Every frequency other than FIFTY maps to SixtyHz.
         */
        fun fromEDMainsFilter(edHz: MainsFilterFrequency): ECMainsFilter {
            return when (edHz) {
                MainsFilterFrequency.FIFTY -> FiftyHz
                else -> SixtyHz
            }
        }
    }
}
