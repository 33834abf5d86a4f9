/*
 * Collects stateless helpers for clamping to the 16-bit sample range, converting doubles, floats
 * and short arrays to and from bytes, and summarising queues by median or average, plus a delegate
 * whose deque keeps its own state.
 */
package com.pelbefen.filter

import kotlin.collections.ArrayDeque
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Truncates toward zero after clamping, so 40000.7 gives 32767 and -1.9 gives -1.
 */
public fun Double.toClampedShort(): Short {
  return coerceIn(Short.MIN_VALUE.toDouble(), Short.MAX_VALUE.toDouble()).toInt().toShort()
}

public fun Int.toShortClampedInt(): Int {
  return coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
}

public fun Double.toShortClampedDouble(): Double {
  return coerceIn(Short.MIN_VALUE.toDouble(), Short.MAX_VALUE.toDouble())
}

public fun Int.toClampedShort(): Short {
  return coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
}

public fun <T> Flow<T>.asCommonFlow(scope: CoroutineScope): CommonFlow<T> {
  return CommonFlow(this, scope)
}

/**
 * Property delegate that trims the oldest entries from the front whenever the deque is read or
 * replaced, so adds made between accesses can exceed the limit until the next get.
 */
public fun <T> dequeLimiter(limit: Int): ReadWriteProperty<Any?, ArrayDeque<T>> = object : ReadWriteProperty<Any?, ArrayDeque<T>> {
  private var deque: ArrayDeque<T> = ArrayDeque<T>(limit)

  private fun applyLimit() {
    while (deque.size > limit) {
      deque.removeFirst()
    }
  }

  override fun getValue(thisRef: Any?, property: KProperty<*>): ArrayDeque<T> {
    applyLimit()
    return deque
  }

  override fun setValue(
    thisRef: Any?,
    property: KProperty<*>,
    value: ArrayDeque<T>
  ) {
    deque = value
    applyLimit()
  }
}

public fun Double.toByteArray(): ByteArray {
  // Writes the raw IEEE bits most significant byte first, and toByte keeps the low eight bits of
  // each shift.
  return (0..7).map {
    (toBits() shr 8 * (7 - it)).toByte()
  }.toByteArray()
}

public fun ByteArray.toDouble(): Double {
  require(size % 8 == 0) {
    "Byte array length must be a multiple of 8"
  }

  return Double.fromBits(foldIndexed(0L) { index, acc, byte ->
    acc or ((byte.toUByte().toLong() shl 8 * (7 - index)))
  })
}

public fun ByteArray.toDoubleArray(): DoubleArray {
  require(size % 8 == 0) {
    "Byte array length must be a multiple of 8"
  }

  // Each consecutive group of eight bytes is assembled most significant first into one double.
  return DoubleArray(size / 8) {
    val i = it * 8
    val result = (this[i].toLong().and(0xFF).shl(56) or
      this[i + 1].toLong().and(0xFF).shl(48) or
      this[i + 2].toLong().and(0xFF).shl(40) or
      this[i + 3].toLong().and(0xFF).shl(32) or
      this[i + 4].toLong().and(0xFF).shl(24) or
      this[i + 5].toLong().and(0xFF).shl(16) or
      this[i + 6].toLong().and(0xFF).shl(8) or
      this[i + 7].toLong().and(0xFF))

    Double.fromBits(result)
  }
}

public fun Float.toByteArray(): ByteArray {
  return (0..3).map {
    (toBits() shr 8 * (3 - it)).toByte()
  }.toByteArray()
}

public fun ByteArray.toFloat(): Float {
  require(size % 4 == 0) {
    "Byte array length must be a multiple of 4"
  }

  return Float.fromBits(foldIndexed(0L) { index, acc, byte ->
    acc or ((byte.toUByte().toLong() shl 8 * (3 - index)))
  }.toInt())
}

public fun ByteArray.toFloatArray(): FloatArray {
  require(size % 4 == 0) {
    "Byte array length must be a multiple of 4"
  }

  return FloatArray(size / 4) {
    val i = it * 4
    val result = (this[i].toInt().and(0xFF).shl(24) or
      this[i + 1].toInt().and(0xFF).shl(16) or
      this[i + 2].toInt().and(0xFF).shl(8) or
      this[i + 3].toInt().and(0xFF))

    Float.fromBits(result)
  }
}

// Little-endian: low byte first, then high byte
public fun ShortArray.toByteArray(): ByteArray {
  // For a short 0x1234 the output holds 0x34 then 0x12, since index / 2 picks the short and index
  // % 2 picks the byte.
  return ByteArray(size * 2) { index ->
    this[index / 2].toInt().shr(8 * (index % 2)).toByte()
  }
}

/**
 * Even sizes average the two middle values, for example 1,3,5,7 gives (5+3)/2 = 4, and an empty
 * queue fails on sorted[0].
 */
public fun LimitedQueue<Double>.median(): Double {
  val sorted = toList().sorted()
  return if (size % 2 == 0) {
    val mid1 = sorted[size / 2]
    val mid2 = sorted[size / 2 - 1]
    (mid1 + mid2) / 2
  } else {
    sorted[size / 2]
  }
}

public fun LimitedQueue<Double>.average(): Double = toList().average()

/**
 * Copies the deque into an array before averaging, and an empty deque yields NaN.
 */
public fun ArrayDeque<Double>.average(): Double = Array(size) { 0.0 }.apply {
  this@average.forEachIndexed { index, value -> set(index, value) }
}.average()

public fun LimitedQueue<Double>.toDoubleArray(): DoubleArray = toList().toDoubleArray()

/**
 * Mirrors a value as -x - 1, for example 2.0 becomes -3.0 and -1.0 becomes 0.0.
 */
public fun Double.invert(): Double = this * -1 - 1

public fun Short.toNormalizedDouble(): Double = this / 32_768.0

public fun Short.toNormalizedFloat(): Float = this / 32_768.0f
