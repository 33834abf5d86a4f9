/*
 * Median of a list of doubles, or null when empty; the list is not sorted in place.
 */
@file:JvmName("NumberUtilsKt")

package com.dorsazo.library.utils

fun List<Double>.median(): Double? {
    if (isEmpty()) {
        return null
    }

    val values = this.sorted()
    val middleIndex = size / 2
    if (size % 2 == 0) {
        return (values[middleIndex - 1] + values[middleIndex]) / 2
    } else {
        return values[middleIndex]
    }
}
