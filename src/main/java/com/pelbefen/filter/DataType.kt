/*
 * Names the two signal kinds, ECG and PCG.
 */
package com.pelbefen.filter

public enum class DataType {
    ECG,
    PCG
}
