/*
 * Signal-quality classifier for PCG data that names its TFLite model and initializes during
 * construction, passing the completion callback to the base class. classifyInternal runs the
 * interpreter on the input buffer into a two-float output.
 */
package com.dorsazo.library.utils

import java.nio.FloatBuffer
import javax.inject.Inject

class PCGSignalQualityClassifier @Inject constructor(completion: (Boolean) -> Unit) :
    SignalQualityClassifier(completion) {

    companion object {
        private const val OUTPUT_BUFFER_SIZE = 2
    }

    override val outputBufferSize: Int
        get() = OUTPUT_BUFFER_SIZE

    init {
        modelName = "mobilenet_pcg2d_9.14.21_4sec.tflite"
        initialize()
    }

    override fun classifyInternal(data: FloatBuffer): ClassifierResult {
        // Two zero scores flagged false; returned when interpreter is null.
        val defaultResponse = ClassifierResult(Array(OUTPUT_BUFFER_SIZE) {_ -> 0.0f}, false)
        interpreter?.apply {
            // holds the output: one batch of two predictions
            val buffer: FloatBuffer = FloatBuffer.allocate(OUTPUT_BUFFER_SIZE)
            run(data, buffer)
            buffer.rewind()
            buffer.array().toTypedArray().apply {
                if (size == OUTPUT_BUFFER_SIZE) {
                    return ClassifierResult(this, true)
                }
            }
        }
        return defaultResponse
    }

}
