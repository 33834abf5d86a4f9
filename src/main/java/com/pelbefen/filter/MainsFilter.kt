/*
 * Filters a sample stream through a DirectFormIITransposedStandardDiffEqFilter built from one of
 * two coefficient sets chosen by MainsFilterFrequency. Setting frequency replaces and resets that
 * filter. processSample feeds one sample per call through it and passes the output to
 * toShortClampedDouble.
 */
package com.pelbefen.filter

class MainsFilter {
	private var filter: DirectFormIITransposedStandardDiffEqFilter

	internal var frequency: MainsFilterFrequency = MainsFilterFrequency.SIXTY
		set(value){
			// The field is assigned first, then a new filter with the matching coefficient pair
			// replaces the old one, so no earlier coefficients remain after a switch.
			field = value
			filter = when(value) {
				MainsFilterFrequency.SIXTY -> {
					DirectFormIITransposedStandardDiffEqFilter(COEFFICIENT_ARRAY_A_60HZ,
						COEFFICIENT_ARRAY_B_60HZ)
				}
				MainsFilterFrequency.FIFTY -> {
					DirectFormIITransposedStandardDiffEqFilter(COEFFICIENT_ARRAY_A_50HZ,
						COEFFICIENT_ARRAY_B_50HZ)
				}
			}
			reset()
		}

	/**
	 * Kotlin does not run a custom setter for a property initializer, so the filter for the
	 * default SIXTY setting has to be built here.
	 */
	init{
		filter = when(frequency){
			MainsFilterFrequency.SIXTY -> {
				DirectFormIITransposedStandardDiffEqFilter(COEFFICIENT_ARRAY_A_60HZ,
					COEFFICIENT_ARRAY_B_60HZ)
			}
			MainsFilterFrequency.FIFTY -> {
				DirectFormIITransposedStandardDiffEqFilter(COEFFICIENT_ARRAY_A_50HZ,
					COEFFICIENT_ARRAY_B_50HZ)
			}
		}
		reset()
	}


	fun reset(){
		filter.reset()
	}

	fun processSample(sampleValue: Double): Double{
		return filter.processSample(sampleValue).toShortClampedDouble()
	}

	companion object{
		/**
		 * Each coefficient array has 17 entries, and each A array starts at 1.0; the A and B
		 * arrays of one frequency are always passed together.
		 */
		private val COEFFICIENT_ARRAY_A_60HZ = doubleArrayOf(
			1.0,
			3.0409283011857133,
			4.696188878997615,
			5.8371019166257705,
			6.643442424707506,
			7.2102038138575875,
			7.585845098924206,
			7.908745940831055,
			7.680059055178873,
			6.390455680610485,
			4.950996187192466,
			3.783206127290506,
			2.797504501432338,
			1.968583787079058,
			1.2690103716867471,
			0.658716089590671,
			0.17489513895108694
		)
		/**
		 * These B values read the same from either end.
		 */
		private val COEFFICIENT_ARRAY_B_60HZ = doubleArrayOf(
			0.4160496702039427,
			1.4053129242809443,
			2.445501040513171,
			3.437137887459326,
			4.417757974131482,
			5.407822143339691,
			6.399051782280548,
			7.486371300445771,
			8.116567576793164,
			7.486371300445742,
			6.399051782280507,
			5.407822143339658,
			4.417757974131467,
			3.4371378874593237,
			2.445501040513173,
			1.4053129242809461,
			0.4160496702039433
		)
		/**
		 * Odd-index entries in this set are zero or of order 1e-14.
		 */
		private val COEFFICIENT_ARRAY_A_50HZ = doubleArrayOf(
			1.0,
			1.7763568394002505e-15,
			1.4706937455405908,
			0.0,
			1.6691767186123165,
			-2.842170943040401e-14,
			1.741294732452328,
			-3.019806626980426e-14,
			1.7659601484328853,
			-2.7533531010703882e-14,
			1.1479051180512565,
			-1.199040866595169e-14,
			0.7110112146056522,
			-2.1094237467877974e-15,
			0.4004312849914047,
			-1.1102230246251565e-16,
			0.17370774250165438
		)
		private val COEFFICIENT_ARRAY_B_50HZ = doubleArrayOf(
			0.4301882232916576,
			-2.220446049250313e-16,
			0.8191839147287849,
			-8.881784197001252e-16,
			1.1956539886243451,
			-1.0658141036401503e-14,
			1.5862826791606057,
			-2.842170943040401e-14,
			2.0175630935773743,
			-2.4868995751603507e-14,
			1.5862826791606093,
			-9.547918011776346e-15,
			1.1956539886243445,
			-4.440892098500626e-16,
			0.8191839147287845,
			-2.220446049250313e-16,
			0.43018822329165746
		)
	}
}
