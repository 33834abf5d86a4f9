/*
 * Unchecked exception that carries only a message string.
 */
package com.dorsazo.library.utils

@Suppress("unused")
class OverflowException(msg: String) : RuntimeException(msg)
