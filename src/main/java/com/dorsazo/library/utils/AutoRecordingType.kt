/*
 * Enumerates the two auto-recording types, one ECG and one PCG.
 */
package com.dorsazo.library.utils

enum class AutoRecordingType {
    typeECG,
    typePCG
}
