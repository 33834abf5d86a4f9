/*
 * Version triple and hardware type; HardwareECGGainCalculator derives gain from it.
 */
package com.pelbefen.filter

data class HardwareInfo(
	val versionMajor: Int,
	val versionMinor: Int,
	val versionPatch: Int,
	val type: ECGHardwareType,
)
