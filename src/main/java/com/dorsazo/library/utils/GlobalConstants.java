/*
 * Default sampling rates for ECG and audio signals, shared across the library.
 */
package com.dorsazo.library.utils;

public class GlobalConstants {
    public static final int DEFAULT_ECG_SAMPLING_RATE = 500;

    public static final int DEFAULT_AUDIO_SAMPLING_RATE = 4000;
}
