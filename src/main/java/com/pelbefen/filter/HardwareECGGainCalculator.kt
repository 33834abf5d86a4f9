/*
 * Computes an ECG gain factor from hardware info. Assigning hardwareInfo recomputes gain. The
 * initial value does not run the setter, so gain starts at DEFAULT_GAIN.
 */
package com.pelbefen.filter

import kotlin.math.pow

class HardwareECGGainCalculator{

	internal var gain: Double = DEFAULT_GAIN
		private set

	internal var hardwareInfo = HardwareInfo(0,0,0,ECGHardwareType.UNKNOWN)
		set(value){
			// The field is set first, so the version checks below read the new value.
			field = value
			this.gain = when(value.type){
				// Evaluates to about 18.32.
				ECGHardwareType.DUO3 -> 1022.0 / (2.0.pow(19)) * 9400
				else -> {
					when {
						hardwareInfo.versionMajor < 3 -> 41.0
						hardwareInfo.versionMajor == 3 && hardwareInfo.versionMinor < 4 -> 1.0
						else -> 1.6
					}
				}
			}
		}

	companion object{
		private const val DEFAULT_GAIN = 1.6
	}
}
