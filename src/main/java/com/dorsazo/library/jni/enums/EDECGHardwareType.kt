/*
 * Enumerates four hardware types, one of them Unknown.
 */
package com.dorsazo.library.jni.enums

enum class EDECGHardwareType {
    EDECGHardwareTypeUnknown,
    EDECGHardwareTypeCore,
    EDECGHardwareTypeDuo,
    EDECGHardwareTypeDuo3,
}
