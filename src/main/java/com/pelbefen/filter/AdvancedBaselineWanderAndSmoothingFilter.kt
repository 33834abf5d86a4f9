/*
 * Runs each ECG value through several stateful stages. A diff, curve-length and QRS-detection path
 * yields a beat flag and a mixing weight. Delay, median, QRS-removal and SavGol paths work on the
 * raw value. After a warm-up of INITIALIZATION_PERIOD samples, the output blends the delayed and
 * smoothed signals when the controller allows it, and subtracts the median. processSample must see
 * every sample in order, and reset clears all stages together.
 */
package com.pelbefen.filter

class AdvancedBaselineWanderAndSmoothingFilter {
  private var initializationCount = 0

  companion object {
    const val INITIALIZATION_PERIOD = 1000
    const val PHASE_SHIFT = 90
  }

  private val diffCalculator = DiffCalculator()
  private val curveLengthCalculator = CurveLengthCalculator(66)
  private val qrsComplexDetector = QRSComplexDetector(100, INITIALIZATION_PERIOD)
  private val mixingWeightsCalculator = MixingWeightsCalculator(30.0)
  private val delayBuffer = DelayBuffer(0.0, PHASE_SHIFT)
  private val medianCalculator = MedianCalculator(181, PHASE_SHIFT)
  private val qrsComplexRemover = QRSComplexRemover(60, 15, 44)
  private val savGolFilter = SavGolFilter()
  private val filterController =
    AdvancedBaselineWanderAndSmoothingFilterController(INITIALIZATION_PERIOD - 1)

  fun reset() {
    initializationCount = 0
    diffCalculator.reset()
    curveLengthCalculator.reset()
    qrsComplexDetector.reset()
    mixingWeightsCalculator.reset()
    delayBuffer.reset()
    medianCalculator.reset()
    qrsComplexRemover.reset()
    savGolFilter.reset()
    filterController.reset()
  }

  fun processSample(
    ecgGood: Boolean,
    enableSignalQualityBasedFiltering: Boolean,
    sampleValue: Double,
  ): AdvancedBaselineWanderAndSmoothingFilterResult {
    // The counter stops at INITIALIZATION_PERIOD, so it never overflows and the warm-up check
    // stays true from then on.
    if (initializationCount != INITIALIZATION_PERIOD) {
      initializationCount++
    }

    val difSample = diffCalculator.processSample(sampleValue)
    val curveLengthSample = curveLengthCalculator.processSample(difSample)
    val qrsSample = qrsComplexDetector.processSample(curveLengthSample)
    val mixingWeightsSample = mixingWeightsCalculator.processSample(qrsSample)
    val delaySample = delayBuffer.processSample(sampleValue)
    val medianSample = medianCalculator.processSample(sampleValue)
    val qrsRemoverSample = qrsComplexRemover.processSample(sampleValue, qrsSample)
    val savgolSample = savGolFilter.processSample(qrsRemoverSample)

    // Until initialization completes, the smoothed sample is reported and the filtered output stays zero
    var processedSample = 0.0
    var filteredSample = savgolSample

    val filterSample =
      filterController.shouldFilterSample(
        sampleValue,
        qrsSample,
        ecgGood,
        enableSignalQualityBasedFiltering,
      )

    // Example: delay 10, savgol 6 and weight 0.25 give 10*0.25 + 6*0.75 = 7; with median 2,
    // processed becomes 5 and filtered becomes 8.
    if (initializationCount == INITIALIZATION_PERIOD) {
      processedSample =
        if (filterSample) {
          delaySample * mixingWeightsSample + savgolSample * (1 - mixingWeightsSample)
        } else {
          delaySample
        }

      filteredSample = delaySample - medianSample
      processedSample -= medianSample
    }

    // The arguments are positional: filteredSample goes into the processed field and
    // processedSample into the filtered field.
    return AdvancedBaselineWanderAndSmoothingFilterResult(
      qrsSample,
      filteredSample.toShortClampedDouble(),
      processedSample.toShortClampedDouble(),
      filterSample,
    )
  }
}
