/*
 * Holds classifier output values with a success flag, comparing arrays by content.
 */
package com.dorsazo.library.utils

data class ClassifierResult(val sqiValues: Array<Float>, val success: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ClassifierResult

        // A data class would otherwise compare arrays by reference, so equal values in different
        // arrays would not match.
        if (!sqiValues.contentEquals(other.sqiValues)) return false
        return success == other.success
    }

    override fun hashCode(): Int {
        var result = sqiValues.contentHashCode()
        result = 31 * result + success.hashCode()
        return result
    }
}
