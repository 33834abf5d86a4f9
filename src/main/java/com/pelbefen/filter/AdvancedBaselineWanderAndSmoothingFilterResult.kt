package com.pelbefen.filter

/**
 * Holds one sample's result: the QRS flag, two output values and the filter decision.
 */
data class AdvancedBaselineWanderAndSmoothingFilterResult(
  val qrsDetected: Boolean,
  val processed: Double,
  val filtered: Double,
  val applyFilter: Boolean,
)
