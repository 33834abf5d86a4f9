/*
 * Computes a discrete Fourier transform by recursive radix-2 splitting into even and odd samples,
 * and an inverse built on the forward pass.
 */
package com.pelbefen.filter

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal object FFT {

  public fun perform(input: Array<ComplexNumber>): Array<ComplexNumber> {
    val n = input.size
    if (n <= 1) return input

    // Oddness is checked at every recursion level, so a length such as 6 passes once but fails
    // when it is split to 3.
    if (n % 2 != 0) {
      throw IllegalArgumentException("Array length must be a power of 2")
    }

    val even = Array(n / 2) { input[it * 2] }
    val evenFFT = perform(even)

    val odd = Array(n / 2) { input[it * 2 + 1] }
    val oddFFT = perform(odd)

    val output = Array(n) { ComplexNumber(0.0, 0.0) }
    for (k in 0 until n / 2) {
      val t = -2 * PI * k / n

      val mulRe = cos(t)
      val mulIm = sin(t)
      val tmp = ComplexNumber(mulRe, mulIm) * oddFFT[k]

      output[k] = evenFFT[k] + tmp
      output[k + n / 2] = evenFFT[k] - tmp
    }

    return output
  }

  public fun inverse(input: Array<ComplexNumber>): Array<ComplexNumber> {
    val n = input.size

    // Conjugating, transforming, conjugating again and dividing by n gives the inverse transform.
    val conjugate = input.map {
      ComplexNumber(it.real, -it.imaginary)
    }.toTypedArray()

    val fft = perform(conjugate)

    val final = fft.map {
      ComplexNumber(it.real / n, -it.imaginary / n)
    }.toTypedArray()

    return final
  }

}
