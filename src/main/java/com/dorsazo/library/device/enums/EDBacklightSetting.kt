/*
 * Maps backlight levels to one-byte raw codes in both directions, with signed Byte overloads for
 * Java callers; codes that match no entry become Unknown.
 */
package com.dorsazo.library.device.enums

enum class EDBacklightSetting(val value: UByte) {
    Normal(0u),
    Medium(1u),
    Low(2u),
    Unknown(99u);

    override fun toString() =
        when (this) {
            Normal -> "Normal"
            Medium -> "Medium"
            Low -> "Low"
            else -> "Unknown"
        }

    // Signed view of the raw value for Java callers
    fun getValue(): Byte = value.toByte()

    companion object {
        @JvmStatic
        fun fromValue(value: Byte): EDBacklightSetting = fromValue(value.toUByte())

        @JvmStatic
        fun fromValue(value: UByte): EDBacklightSetting {
            for (backlightSetting in entries) {
                if (backlightSetting.value == value) {
                    return backlightSetting
                }
            }
            return Unknown
        }
    }
}
