/*
 * Java mirror of a zeroed native typedef struct. It groups a filter controller, a delay buffer,
 * diff and curve-length calculators, QRS detection and removal, mixing weights, a median stage and
 * a SavGol stage, plus an initialization count and flag. The instance initializer creates every
 * nested struct object, so no member is null when HawtJNI copies the struct to or from native
 * memory.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = {ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAdvancedBaselineWanderAndSmoothingFilter {
	public EDAdvancedBaselineWanderAndSmoothingFilterController filterController;
	public EDDelayBuffer delayBuffer;
	public EDDiffCalculator diffCalculator;
	public EDCurveLengthCalculator curveLengthCalculator;
	public EDQRSComplexDetector QRSComplexDetector;
	public EDMixingWeightsCalculator mixingWeightsCalculator;
	public EDMedianCalculator medianCalculator;
	public EDQRSComplexRemover QRSComplexRemover;
	public EDSavGolFilter savGolFilter;
	// These two start at 0 and false in Java; ZERO_OUT also clears the native struct.
	public int initializationCount;
	public boolean initialized;
	
	{
		diffCalculator = new EDDiffCalculator();
		curveLengthCalculator = new EDCurveLengthCalculator();
		QRSComplexDetector = new EDQRSComplexDetector();
		mixingWeightsCalculator = new EDMixingWeightsCalculator();
		delayBuffer = new EDDelayBuffer();
		medianCalculator = new EDMedianCalculator();
		QRSComplexRemover = new EDQRSComplexRemover();
		savGolFilter = new EDSavGolFilter();
		filterController = new EDAdvancedBaselineWanderAndSmoothingFilterController();
	}
}
