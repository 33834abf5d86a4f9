package com.dorsazo.ui.graph.util

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.roundToInt

/**
 * Averages each run of capacity samples into one rounded value and returns null for every sample
 * in between.
 */
class EkoSyncedDownsampler(private val capacity: Int = 8) {
  private val queue = ConcurrentLinkedQueue<Short>()

  @Synchronized
  fun downsample(pcgSample: Short): Short? =
    try {
      queue.add(pcgSample)

      // With capacity 8, calls one to seven return null; the eighth returns the mean, for example
      // 10.4 rounded to 10, and empties the queue.
      if (queue.size == capacity) {
        val average = queue.average().roundToInt().toShort()
        queue.clear()

        average
      } else {
        null
      }
    } catch (e: Exception) {
      // Any failure yields no sample rather than propagating.
      null
    }

  @Synchronized
  fun reset() {
    queue.clear()
  }
}
