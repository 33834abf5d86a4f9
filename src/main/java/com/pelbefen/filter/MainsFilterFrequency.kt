/*
 * Mains frequency choices; MainsFilter picks its coefficient set from this.
 */
package com.pelbefen.filter

enum class MainsFilterFrequency {
	FIFTY,
	SIXTY
}
