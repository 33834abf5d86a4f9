/*
 * Keeps the latest PCG and ECG signal-quality results in one process-wide object. Code outside the
 * module can only read them. Only the three boolean verdicts are pushed to StateFlows, through
 * their setters. The numeric indices and values must be polled.
 */
package com.dorsazo.library

import kotlin.jvm.JvmStatic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.merge

/**
 * Singleton holding the PCG and ECG signal quality indicators.
 */
class SignalQualities private constructor() {

  companion object {

    @Volatile
    private var _instance: SignalQualities? = null

    @JvmStatic
    val instance: SignalQualities
      get() {
        // Double-checked locking. The @Volatile read avoids locking once the instance exists, and
        // the second null check inside the lock stops two threads from each creating one.
        return _instance ?: synchronized(this) {
          _instance ?: SignalQualities().also { _instance = it }
        }
      }
  }

  private val _pcgGoodFlow = MutableStateFlow(false)
  val pcgGoodFlow: StateFlow<Boolean> = _pcgGoodFlow

  private val _ecgGoodFlow = MutableStateFlow(false)
  val ecgGoodFlow: StateFlow<Boolean> = _ecgGoodFlow

  private val _ecgLead2GoodFlow = MutableStateFlow(false)
  val ecgLead2GoodFlow: StateFlow<Boolean> = _ecgLead2GoodFlow

  /**
   * Relays every emission from either ECG flow as it arrives, not a combined result. A new
   * collector receives both current values in no fixed order.
   */
  val ecgDisplay: Flow<Boolean> = merge(ecgGoodFlow, ecgLead2GoodFlow)

  var pcgSQIIndex: Int = 0
    internal set
  var pcgSQIContinuousValue: Double = 0.0
    internal set
  var ecgSQIIndex: Int = 0
    internal set
  var ecgSQIValue: Double = 0.0
    internal set
  var ecgLead2SQIIndex: Int = 0
    internal set
  var ecgLead2SQIValue: Double = 0.0
    internal set

  /**
   * A StateFlow's tryEmit always succeeds, and setting an equal value is not delivered again to
   * collectors.
   */
  var pcgGood: Boolean = false
    internal set(value) {
      field = value
      _pcgGoodFlow.tryEmit(value)
    }

  var ecgGood: Boolean = false
    internal set(value) {
      field = value
      _ecgGoodFlow.tryEmit(value)
    }

  var ecgLead2Good: Boolean = false
    internal set(value) {
      field = value
      _ecgLead2GoodFlow.tryEmit(value)
    }
}
