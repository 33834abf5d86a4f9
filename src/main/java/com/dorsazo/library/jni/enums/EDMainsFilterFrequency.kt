package com.dorsazo.library.jni.enums

/**
 * The mains frequency the ECG filter removes. The ordinal is the value the filters exchange:
 * 0 for 60 Hz, 1 for 50 Hz.
 */
enum class EDMainsFilterFrequency {
    EDMainsFilterFrequencySixtyHz,
    EDMainsFilterFrequencyFiftyHz,
}
