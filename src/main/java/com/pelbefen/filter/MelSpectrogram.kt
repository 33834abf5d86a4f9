package com.pelbefen.filter

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/** Generates PCG mel spectrograms.
 *
 * Extracts Log Mel Energy features from the PCG signal.
 * Outputs 2D matrix, each column being Log Mel Energy spectrum of a frame
 *
 * The output matrix uses MEL_SPEC_MATRIX_ROWS x MEL_SPEC_MATRIX_COLS values, each held in a
 * single-element array.
 *
 * Processes incoming PCG data after passing the data through an anti-aliasing filter. The anti-
 * aliased PCG data is downsampled by a factor of two for spectrogram creation and processing.
 *
 * */
internal class MelSpectrogram
{
    /** Counts the samples held in the 4kHz PCG buffer. */
    private var pcgBufferCounter = 0
    private var pcgArray4khz = DoubleArray(BUFFER_LEN_4KHZ)
    private var startPtrRollingArray = 0
    private var endPtrRollingArray = 0
    // On the very first write, start equals end because the buffer is empty, so start must not
    // move. After that, equal pointers mean the buffer is full, and start advances past the oldest
    // sample.
    private var firstPassRollingArray = true
    private var spectrogramCounter = 0
    private var sampleCounter = 0

    /** Hop length between spectrogram frames, in downsampled samples. */
    private var hopLen = 16
    private var spectrogram = Array(SPECTROGRAM_MATRIX_ROWS) {DoubleArray(
        SPECTROGRAM_MATRIX_COLS) }
    private var startPtrRollingMatrix = 0
    private var endPtrRollingMatrix = 0
    private var firstPassRollingMatrix = true

    /** Sets how often the spectrogram outputs a log-scaled mel spectrogram. Lower values output a
     * matrix more frequently. */
    private var updateRate = 1000

    /** Processes an antialiasing filter that filters audio data before downsampling. */
    private val antiAliasingFilter = AntialiasingFilter(DataType.PCG)

    /** Defines a matrix where each value is a column of the matrix with only 1 value in the n-th
     * dimension. */
    private var specBuffer = createSpecBuffer()

    /** Resets the spectrogram buffers. */
    fun reset()
    {
        spectrogramCounter = 0
        sampleCounter = 0
        pcgBufferCounter = 0
        startPtrRollingArray = 0
        endPtrRollingArray = 0
        startPtrRollingMatrix = 0
        endPtrRollingMatrix = 0
        firstPassRollingArray = true
        firstPassRollingMatrix = true
        pcgArray4khz = DoubleArray(BUFFER_LEN_4KHZ)
        spectrogram = Array(SPECTROGRAM_MATRIX_ROWS) {DoubleArray(
            SPECTROGRAM_MATRIX_COLS) }
        specBuffer = createSpecBuffer()
        antiAliasingFilter.reset()
    }

    /** Process incoming PCG samples into a log-mel spectrogram. After [SAMPLE_COUNT] samples are
     * received, a spectrogram is generated. The data is downsampled by a factor of two when making
     * a spectrogram.*/
    fun processSample(sample: Double): Pair<Boolean, Array<Array<DoubleArray>>>
    {
        var specBufferUpdated = false
        sampleCounter += 1

            // Tracks the counter of the buffer with 4kHz PCG data.
            if (startPtrRollingArray == endPtrRollingArray)
            {
                if (firstPassRollingArray)
                    firstPassRollingArray = false
                else
                    startPtrRollingArray = (startPtrRollingArray + 1) % BUFFER_LEN_4KHZ
            }

            // Add the new sample to the 4kHz buffer.
            pcgArray4khz[endPtrRollingArray] = sample
            pcgBufferCounter += 1

            endPtrRollingArray = (endPtrRollingArray + 1) % BUFFER_LEN_4KHZ

            // The first frame comes after 256 samples. The counter is then stepped back by 2 *
            // hopLen = 32, so each later frame comes 32 input samples (16 downsampled) after the
            // previous one and overlaps it by 224.
            if (pcgBufferCounter == BUFFER_LEN_4KHZ)
            {
                spectrogramCounter += 1

                // Retrieve the filtered 4kHz data.
                val startPtr1 = startPtrRollingArray
                val endPtr1 = startPtr1 + BUFFER_LEN_4KHZ
                val pcg4khzDataTemp = DoubleArray(BUFFER_LEN_4KHZ)
                // Copies the circular buffer oldest-first. The i % BUFFER_LEN_4KHZ wraps reads
                // past the array end back to index 0.
                for (i in (startPtr1 until endPtr1))
                    pcg4khzDataTemp[(i - startPtrRollingArray)] = pcgArray4khz[(i % BUFFER_LEN_4KHZ)]

                // Filter data ahead of decreasing the sample rate.
                val pcg2khzData = antiAliasingFilter.processArray(pcg4khzDataTemp)

                val fftData = Array(BUFFER_LEN_2KHZ) {ComplexNumber(0.0, 0.0)}

                // Calculate the arithmetic mean for lung sound data by every 2nd sample in pcg data
                var input_col_mean_sum = 0.0
                var input_col_mean_counter = 0

                for (i in (0 until BUFFER_LEN_2KHZ))
                {
                    // Keeps every second filtered sample, turning 256 input samples into 128.
                    fftData[i].real = pcg2khzData[2 * i]
                    input_col_mean_sum += fftData[i].real
                    input_col_mean_counter += 1
                }

                // The counter always ends at BUFFER_LEN_2KHZ, so this is the mean of the 128 kept
                // samples. It is removed before the window is applied.
                val input_col_mean = input_col_mean_sum / input_col_mean_counter

                for (i in (0 until BUFFER_LEN_2KHZ))
                {
                    // Subtract the arithmetic mean from each data point
                    fftData[i].real = fftData[i].real - input_col_mean

                    // Multiply the Hanning window coefficients with each data point
                    fftData[i].real = fftData[i].real * MEL_SPEC_HANNING_WINDOW_COEFFICIENTS[i]
                }

                val complexMultipliedHanningAppliedData = FFT.perform(fftData)

                // Extract the magnitude values of the complexMultipliedHanningAppliedData array.
                // This will be the spectrogram frame array which will be a single column with
                // 128 rows
                val specFrame = DoubleArray(BUFFER_LEN_2KHZ)
                for (i in (0 until BUFFER_LEN_2KHZ))
                {
                    specFrame[i] = sqrt(
                        (complexMultipliedHanningAppliedData[i].real * complexMultipliedHanningAppliedData[i].real)
                        +
                        (complexMultipliedHanningAppliedData[i].imaginary * complexMultipliedHanningAppliedData[i].imaginary)
                    )
                }

                // Tracks the start of the rolling spectrogram matrix.
                if (startPtrRollingMatrix == endPtrRollingMatrix)
                {
                    // This follows the same full/empty rule as the sample buffer. Once all 501
                    // columns are written, each new frame overwrites the oldest.
                    if (firstPassRollingMatrix)
                        firstPassRollingMatrix = false
                    else
                        startPtrRollingMatrix = (startPtrRollingMatrix + 1) % SPECTROGRAM_MATRIX_COLS
                }

                // Fill the spectrogram matrix with 1 instance (frame) of FFT of data
                // ie 1 column of FFT of the data from rows 0 until SPECTROGRAM_MATRIX_ROWS
                for (i in (0 until SPECTROGRAM_MATRIX_ROWS))
                    // Only the first 65 of the 128 magnitudes, bins 0 to 64, are stored as one
                    // column.
                    spectrogram[i][endPtrRollingMatrix] = specFrame[i]

                endPtrRollingMatrix = (endPtrRollingMatrix + 1) % SPECTROGRAM_MATRIX_COLS

                // Step the PCG buffer counter back by the hop length so the next frame is
                // computed after 2 * hopLen more samples.
                pcgBufferCounter -= (2 * hopLen)
            }


            // 16256 = 256 + 500 * 32 is the sample on which the 501st frame is written, so the
            // first output has every column filled. Subtracting updateRate then places each later
            // output 1000 samples after the previous one.
            if (sampleCounter == SAMPLE_COUNT)
            {
                specBufferUpdated = true

                sampleCounter -= updateRate

                // Get the spectrogram in correct order.
                val spectrogramTemp = Array(SPECTROGRAM_MATRIX_ROWS) {DoubleArray(
                    SPECTROGRAM_MATRIX_COLS) }
                for (i in (0 until SPECTROGRAM_MATRIX_ROWS))
                {
                    // Reorders the columns oldest-first, starting at startPtrRollingMatrix.
                    val endPtr2 = startPtrRollingMatrix + SPECTROGRAM_MATRIX_COLS
                    for (j in (startPtrRollingMatrix until endPtr2))
                        spectrogramTemp[i][j - startPtrRollingMatrix] = spectrogram[i][j % SPECTROGRAM_MATRIX_COLS]
                }

                var max2 = -Double.MAX_VALUE

                // mel = melFilterBank * spectrogram;
                for (row_major in (0 until MEL_SPEC_MATRIX_ROWS))
                    for (col_major in (0 until SPECTROGRAM_MATRIX_COLS))
                    {
                        var gemmRes = 0.0
                        // Carry out matrix multiplication here - take melFilterBank and multiply
                        // with spectrogram to get mel fft.
                        // Carry out GEMM operation (General Matrix Multiply)
                        for (i in (0 until SPECTROGRAM_MATRIX_ROWS))
                        {
                            // Multiplies the 32 x 65 filter bank by the 65 x 501 spectrogram,
                            // giving 32 x 501 mel values.
                            gemmRes += (MEL_SPEC_FILTER_BANK[row_major][i] * spectrogramTemp[i][col_major])
                        }

                        specBuffer[row_major][col_major][0] = abs(gemmRes)

                        if (specBuffer[row_major][col_major][0] > max2)
                        {
                            max2 = specBuffer[row_major][col_major][0]
                        }
                    }

                // Calculate mels_db
                // mel_db = 10*log10(max(logMin, mel)) -- logMin is 1e-10
                // The result is offset by the dB value of the largest mel value.

                val magnitudeToDbMul = 10.0
                // Values become dB relative to the largest mel value, which maps to 0 dB. For
                // example, max2 = 1000 gives an offset of 30. Values at or below LOG_MIN floor at
                // -100 dB before the offset.
                val magnitudeToDbOffset = magnitudeToDbMul * log10(max(LOG_MIN, max2))
                // After the offset this maximum always ends up 0, including when every value is
                // floored at LOG_MIN.
                var logSpecMaxVal = -Double.MAX_VALUE

                for (row_major in (0 until MEL_SPEC_MATRIX_ROWS))
                 for (col_major in (0 until SPECTROGRAM_MATRIX_COLS))
                 {
                  specBuffer[row_major][col_major][0] = magnitudeToDbMul * log10(max(LOG_MIN, specBuffer[row_major][col_major][0]))
                  specBuffer[row_major][col_major][0] -= magnitudeToDbOffset
                  if (specBuffer[row_major][col_major][0] > logSpecMaxVal)
                      logSpecMaxVal = specBuffer[row_major][col_major][0]
                 }

                // Keep only the top MAX_DB decibels and sum the values.
                var logSpecMinVal = 0.0

                for (row_major in (0 until MEL_SPEC_MATRIX_ROWS))
                 for (col_major in (0 until SPECTROGRAM_MATRIX_COLS))
                 {
                     // Raises everything below logSpecMaxVal - 80, which is -80 dB relative to the
                     // peak. logSpecMinVal collects the sum of the clamped values for the mean.
                     specBuffer[row_major][col_major][0] = max(specBuffer[row_major][col_major][0], logSpecMaxVal - MAX_DB)
                     logSpecMinVal += specBuffer[row_major][col_major][0]
                 }

                // Normalise the values to zero mean and unit standard deviation before being
                // passed on for prediction.
                // Get mean value of spec matrix
                // Calculate standard deviation of specBUffer matrix
                val X = MEL_SPEC_MATRIX_ROWS * SPECTROGRAM_MATRIX_COLS
                // This is the mean over X = 32 * 501 = 16032 values.
                val logSpecDividor = (logSpecMinVal / X)
                var logSpecSTDDiff = 0.0
                for (row_synched in (0 until MEL_SPEC_MATRIX_ROWS))
                    for (col_synched in (0 until SPECTROGRAM_MATRIX_COLS))
                        logSpecSTDDiff += (specBuffer[row_synched][col_synched][0] - logSpecDividor).pow(2.0)

                // Population standard deviation: the squared differences are divided by X, not X -
                // 1.
                val logSpecSTD = sqrt((logSpecSTDDiff / X))

                for (row_major in (0 until MEL_SPEC_MATRIX_ROWS))
                    for (col_major in (0 until SPECTROGRAM_MATRIX_COLS))
                        // A spectrogram whose standard deviation is at or below EFFECTIVE_ZERO,
                        // such as one from a constant input, becomes all zeros instead of being
                        // divided by a near-zero value.
                        specBuffer[row_major][col_major][0] =
                                if (logSpecSTD > EFFECTIVE_ZERO)
                        {
                            (specBuffer[row_major][col_major][0] - logSpecDividor) / logSpecSTD
                        } else
                            0.0
            }

        // The same specBuffer instance is returned on every call and overwritten in place at the
        // next output. When the flag is false it still holds the previous output, or zeros before
        // the first one.
        return Pair(specBufferUpdated, specBuffer)
    }

    companion object
    {
        const val LOG_MIN = 1e-10
        const val MAX_DB = 80.0
        const val BUFFER_LEN_2KHZ = 128
        const val BUFFER_LEN_4KHZ = BUFFER_LEN_2KHZ * 2
        const val EFFECTIVE_ZERO = 1e-10
        const val SPECTROGRAM_MATRIX_ROWS = 65
        const val SPECTROGRAM_MATRIX_COLS = 501
        const val MEL_SPEC_MATRIX_ROWS = 32
        const val MEL_SPEC_MATRIX_COLS = SPECTROGRAM_MATRIX_COLS

        const val SAMPLE_COUNT = 16256

        fun createSpecBuffer(): Array<Array<DoubleArray>> =
            Array(SPECTROGRAM_MATRIX_ROWS) {Array(SPECTROGRAM_MATRIX_COLS) {doubleArrayOf(0.0)} }

        /** Extracts from the buffer just the values and converts to a FloatArray. */
        fun flattenMatrix(logMelSpectrogram: Array<Array<DoubleArray>>): FloatArray
        {
            // Flattens the first 32 rows in row-major order: 32 * 501 = 16032 floats, with each
            // row's columns oldest-first.
            val modifiedSpecBuffer = ArrayList<Float>()
            for (row in 0 until MEL_SPEC_MATRIX_ROWS)
            {
                for (column in 0 until SPECTROGRAM_MATRIX_COLS)
                {
                    // Add the value to the modified spectrogram buffer.
                    modifiedSpecBuffer.add(logMelSpectrogram[row][column][0].toFloat())
                }
            }
            return modifiedSpecBuffer.toFloatArray()
        }
    }
}
