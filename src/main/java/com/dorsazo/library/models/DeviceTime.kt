package com.dorsazo.library.models

import kotlin.math.abs

/**
 * Provides the time now and the time delta of a given device.
 *
 * @param time The time that the device provides.
 * @param delta The time difference between the device and system time.
 */
data class DeviceTime(val time: Long, val delta: Long) {
    /**
     * Get [DeviceTime.time] as the system's local clock if they mismatch
     */
    fun toSystemTime() = time + delta

    /**
     * Indicates whether there's a time skew between the device clock and system clock
     */
    fun isTimeSkewed() = abs(delta) > THRESHOLD_SECONDS

    companion object {
        /**
         * Skew needs the absolute delta to exceed 60, so a delta of exactly 60 or -60 still counts
         * as in sync.
         */
        private const val THRESHOLD_SECONDS = 60
    }
}
