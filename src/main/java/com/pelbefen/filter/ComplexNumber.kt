/*
 * Complex value with arithmetic operators; each operator builds a new instance and leaves both
 * operands unchanged.
 */
package com.pelbefen.filter

internal data class ComplexNumber(
    var real: Double,
    var imaginary: Double
) {
    operator fun plus(other: ComplexNumber) = ComplexNumber(real + other.real, imaginary + other.imaginary)
    operator fun minus(other: ComplexNumber) = ComplexNumber(real - other.real, imaginary - other.imaginary)
    operator fun times(other: ComplexNumber) = ComplexNumber(real * other.real - imaginary * other.imaginary, real * other.imaginary + imaginary * other.real)
    /**
     * Multiplies by the divisor's conjugate and divides by its squared magnitude. For example,
     * (1+2i)/(1+1i) gives squaredBase 2 and the result (3/2, 1/2). A zero divisor yields NaN or
     * infinite parts rather than an exception.
     */
    operator fun div(other: ComplexNumber): ComplexNumber {
        val squaredBase = other.real * other.real + other.imaginary * other.imaginary
        return ComplexNumber((real * other.real + imaginary * other.imaginary) / squaredBase, (imaginary * other.real - real * other.imaginary)/ squaredBase)
    }
}
