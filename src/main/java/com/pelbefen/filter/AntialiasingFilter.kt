package com.pelbefen.filter

/**
 * Antialiasing lowpass filtering of PCG and ECG signals, applied forward and backward.
 */
class AntialiasingFilter(dataType: DataType) {
    /**
     * FIR filter: the feedback vector a is [1.0], so only b shapes the response. Both b tables are
     * symmetric about their centre tap, and ntaps must equal their length.
     */
    private val filter: DirectFormIITransposedStandardDiffEqFilter
    private val ntaps: Int
    private val edge: Int


    init {
        when (dataType) {
            DataType.ECG -> {
                ntaps = N_TAPS_ECG
                val a = doubleArrayOf(1.00000000000000)
                val b = doubleArrayOf(
                    -1.04094323E-18,
                    -0.000785486878,
                    -0.00088779751,
                    1.33389071E-18,
                    0.00127159699,
                    0.00156382506,
                    -2.18405741E-18,
                    -0.00237821843,
                    -0.00291351648,
                    3.50822309E-18,
                    0.00427867983,
                    0.0051271681,
                    -5.17676918E-18,
                    -0.00721547184,
                    -0.00848691511,
                    7.02636678E-18,
                    0.0115954805,
                    0.0134972575,
                    -8.87596438E-18,
                    -0.0182464704,
                    -0.0212553772,
                    1.05445105E-17,
                    0.0292537508,
                    0.0347754778,
                    -1.18686762E-17,
                    -0.0518063484,
                    -0.0662664617,
                    1.27188429E-17,
                    0.136634519,
                    0.275348249,
                    0.333792118,
                    0.275348249,
                    0.136634519,
                    1.27188429E-17,
                    -0.0662664617,
                    -0.0518063484,
                    -1.18686762E-17,
                    0.0347754778,
                    0.0292537508,
                    1.05445105E-17,
                    -0.0212553772,
                    -0.0182464704,
                    -8.87596438E-18,
                    0.0134972575,
                    0.0115954805,
                    7.02636678E-18,
                    -0.00848691511,
                    -0.00721547184,
                    -5.17676918E-18,
                    0.0051271681,
                    0.00427867983,
                    3.50822309E-18,
                    -0.00291351648,
                    -0.00237821843,
                    -2.18405741E-18,
                    0.00156382506,
                    0.00127159699,
                    1.33389071E-18,
                    -0.00088779751,
                    -0.000785486878,
                    -1.04094323E-18
                )
                filter = DirectFormIITransposedStandardDiffEqFilter(a, b)
            }

            DataType.PCG -> {
                ntaps = N_TAPS_PCG
                // N=40
                val a = doubleArrayOf(1.0)
                val b = doubleArrayOf(
                    -1.56111078E-18,
                    -0.00143682674,
                    2.00044643E-18,
                    0.00243957821,
                    -3.27544815E-18,
                    -0.00456211392,
                    5.26130988E-18,
                    0.0081182633,
                    -7.76364165E-18,
                    -0.0135598005,
                    1.05374978E-17,
                    0.0216692212,
                    -1.33113539E-17,
                    -0.0340919105,
                    1.58136857E-17,
                    0.0551498176,
                    -1.77995474E-17,
                    -0.100902656,
                    1.90745491E-17,
                    0.316881089,
                    0.500590677,
                    0.316881089,
                    1.90745491E-17,
                    -0.100902656,
                    -1.77995474E-17,
                    0.0551498176,
                    1.58136857E-17,
                    -0.0340919105,
                    -1.33113539E-17,
                    0.0216692212,
                    1.05374978E-17,
                    -0.0135598005,
                    -7.76364165E-18,
                    0.0081182633,
                    5.26130988E-18,
                    -0.00456211392,
                    -3.27544815E-18,
                    0.00243957821,
                    2.00044643E-18,
                    -0.00143682674,
                    -1.56111078E-18
                )
                filter = DirectFormIITransposedStandardDiffEqFilter(a, b)
            }
        }
        // Padding per side, three filter lengths long: 183 samples for ECG, 123 for PCG.
        edge = ntaps * 3
    }

    private var leftEnd = 0.0
    private var rightEnd = 0.0

    /**
     * Resets the internal state of the filter.
     */
    fun reset() {
        filter.reset()
    }

    /**
     * This method processes the given input array with forward and reverse filtering.
     *
     * @param dataArray the input array to be processed
     * @return a new array containing the forward-reverse filtered values
     * @throws IllegalArgumentException if the length of the input array is less than or equal to the edge value
     */
    fun processArray(dataArray: DoubleArray): DoubleArray {
        // The shortest legal input is edge + 1 samples (184 ECG, 124 PCG). The left mirror reads
        // dataArray[edge], and the right mirror reads down to dataArray[N - edge - 1].
        require(dataArray.size >= (edge + 1)) { "processArray: Input array is too short!" }

        val N = dataArray.size
        // Work on a copy so the caller's array is never modified.
        val filteredDataArray = dataArray.copyOf()

        val startIndex = 0
        val endIndex = filteredDataArray.size - 1

        // The padded length is N plus edge on each side, e.g. ECG with N = 1000 gives 183 * 2 +
        // 1000 = 1366.
        val newArraySize = edge * 2 + N
        val newArray = DoubleArray(newArraySize)

        // Step 2: Mirror the ends and extend the array
        // Copying the signal to new array and extend both ends to remove edge effects
        leftEnd = dataArray[startIndex]
        rightEnd = dataArray[endIndex]

        for (i in 1..edge) {
            // Point reflection about the first sample: newArray[0] = 2*x[0] - x[edge] up to
            // newArray[edge-1] = 2*x[0] - x[1]. x[0] is not repeated, and level and slope stay
            // continuous at the join.
            newArray[i - 1] = 2 * leftEnd - (dataArray[edge + 1 - i])
        }

        for (i in edge until N + edge) {
            // Copy original array
            newArray[i] = dataArray[i - edge]
        }

        for (i in 0 until edge) {
            // Same reflection about the last sample: newArray[edge+N] = 2*x[N-1] - x[N-2], running
            // out to x[N-edge-1].
            newArray[edge + N + i] = 2 * rightEnd - (dataArray[N - i - 2])
        }

        // Step 3: Forward filter the extended array
        for (i in 0 until newArray.size) {
            // The forward pass starts from whatever state the filter holds when the call begins.
            newArray[i] = this.filter.processSample(newArray[i])
        }
        // Clear the forward pass's state so the reverse pass starts fresh and not from the padded
        // right end.
        filter.reset()
        // Step 4: Reverse filter the extended array
        for (i in 0 until newArray.size) {
            val reverseIndex = newArray.size - i - 1
            // Running the same filter backwards in place cancels the forward pass's delay. The
            // output has no phase shift, and the magnitude response is applied twice.
            newArray[reverseIndex] = this.filter.processSample(newArray[reverseIndex])
        }

        // Step 5: Copy forward-reverse filtered values back into original array
        for (i in edge until N + edge) {
            // Only the middle N samples are kept, so the start-up transients in the padding are
            // discarded.
            filteredDataArray[i - edge] = newArray[i]
        }
        return filteredDataArray
    }

    companion object {
        /**
         * These must match the b array lengths (61 and 41), because edge is derived from them.
         */
        const val N_TAPS_ECG = 61 // Number of taps for the ECG filter
        const val N_TAPS_PCG = 41 // Number of taps for the PCG filter
    }
}
