/*
 * Enumerates the two signal types, ECG and PCG, carrying no data.
 */
package com.dorsazo.ui.graph.api

enum class EkoSignalType {
    ECG,
    PCG
}
