package com.dorsazo.library.adpcm

/**
 * Used to store the raw X,Y,Z axis acceleration values.
 */
data class AccelerometerData(val xAxis: Short, val yAxis: Short, val zAxis: Short) {

    companion object {
        /**
         * Three 16-bit axis values at 2 bytes each: 3 × 2 = 6.
         */
        const val SIZE_BYTES = 6
    }

}
