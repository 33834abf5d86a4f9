package com.pelbefen.filter

/**
 * Decides for each sample whether the blended output may be used, based on R-peak spacing and a
 * signal-quality flag. It counts the samples between peaks, keeps recent intervals, and answers
 * false until ecgDataBuffer reports full after bufferLength samples.
 */
class AdvancedBaselineWanderAndSmoothingFilterController(bufferLength: Int) {
  private var heartRateDetected = false
  private val ecgDataBuffer = LimitedQueue<Double>(limit = bufferLength)
  private val rPeakHistoryBuffer = LimitedQueue<Int>(limit = R_PEAK_HISTORY_BUFFER_SIZE)

  private var filterEnabled = false
  private var samplesSinceRPeak = 0

  companion object {
    private const val MIN_R_PEAK_INTERVAL = 300
    private const val R_PEAK_HISTORY_BUFFER_SIZE = 3
  }

  fun reset() {
    heartRateDetected = false
    filterEnabled = false
    samplesSinceRPeak = 0
    ecgDataBuffer.clear()
    rPeakHistoryBuffer.clear()
  }

  fun shouldFilterSample(
    sampleValue: Double,
    isRPeak: Boolean,
    ecgGood: Boolean,
    enableSignalQualityBasedFiltering: Boolean,
  ): Boolean {
    samplesSinceRPeak++
    if (isRPeak) {
      if (rPeakHistoryBuffer.size < R_PEAK_HISTORY_BUFFER_SIZE) {
        rPeakHistoryBuffer.add(samplesSinceRPeak)
        samplesSinceRPeak = 0
      } else {
        // Once the history already holds three intervals, each new peak rechecks the rate. For
        // example, intervals of 320, 400 and 250 give a minimum of 250, which is not above 300, so
        // heartRateDetected becomes false.
        rPeakHistoryBuffer.add(samplesSinceRPeak)
        samplesSinceRPeak = 0
        heartRateDetected = (rPeakHistoryBuffer.minOrNull() ?: Int.MAX_VALUE) > MIN_R_PEAK_INTERVAL
      }
    }

    ecgDataBuffer.add(sampleValue)
    if (!ecgDataBuffer.isFull) return false

    // When quality filtering is off, the last stored decision is returned unchanged, and it starts
    // as false.
    return if (!enableSignalQualityBasedFiltering) {
      filterEnabled
    } else if (ecgGood) {
      filterEnabled = !rPeakHistoryBuffer.contains(0) && heartRateDetected
      filterEnabled
    } else {
      filterEnabled = false
      filterEnabled
    }
  }
}
