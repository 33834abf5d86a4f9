/*
 * Maps mains filter labels to frequency values, with 0 meaning none.
 */
package com.dorsazo.ui.graph.api

enum class EkoMainsFilterLabel(val freq: Int) {
    sixty(60),
    fifty(50),
    none(0);

    companion object {
        fun fromInt(num: Int) : EkoMainsFilterLabel {
            // An unmatched number such as 55 falls back to sixty, not none.
            return values().firstOrNull { it.freq == num } ?: sixty
        }
    }
}
