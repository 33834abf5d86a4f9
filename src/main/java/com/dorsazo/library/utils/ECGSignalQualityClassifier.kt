/*
 * Runs an ECG signal-quality model, a TensorFlow Lite file, through the interpreter held by the
 * SignalQualityClassifier parent. The init block names the model file and then calls initialize.
 * classifyInternal passes the input FloatBuffer through the interpreter into a three-float output
 * and wraps those values in a ClassifierResult with success true. When there is no interpreter, it
 * returns three zeros with success false.
 */
package com.dorsazo.library.utils

import java.nio.FloatBuffer

import javax.inject.Inject

class ECGSignalQualityClassifier @Inject constructor(
    completion: (success: Boolean) -> Unit
) : SignalQualityClassifier(completion) {

    companion object {
        private const val OUTPUT_BUFFER_SIZE = 3
    }

    init {
        modelName = "ecg_sqi_medium_jp.tflite"
        initialize()
    }

    override fun classifyInternal(data: FloatBuffer): ClassifierResult {
        val defaultValue = ClassifierResult(
            Array(
                size = OUTPUT_BUFFER_SIZE
            ) { 0.0f },
            false
        )

        return interpreter?.let {
            val outputBuffer: FloatBuffer = FloatBuffer.allocate(OUTPUT_BUFFER_SIZE)

            it.run(data, outputBuffer)
            outputBuffer.rewind()
            val outputData = outputBuffer.array()

            val resultArray = outputData.toTypedArray()

            if (resultArray.size == OUTPUT_BUFFER_SIZE) {
                ClassifierResult(resultArray, true)
            } else {
                defaultValue
            }
        } ?: defaultValue
    }

    /**
     * Reports the model's three output values to the parent class.
     */
    override val outputBufferSize: Int
        get() = OUTPUT_BUFFER_SIZE
}
