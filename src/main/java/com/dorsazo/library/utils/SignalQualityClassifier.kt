/*
 * Base for a TFLite-backed quality classifier. Subclasses supply the model asset name, the output
 * size and the inference step, and this class handles loading, lifecycle and fallback results.
 * initialize() injects the asset manager, then, on the shared signal-quality thread, memory-maps
 * the model asset and passes it to setupModel(). setupModel() builds the interpreter and reports
 * success or failure through the constructor callback. classify() returns a zero-filled result
 * whenever the model is not ready or inference throws. modelName must be set before initialize()
 * runs.
 */
package com.dorsazo.library.utils

import android.content.res.AssetManager
import android.os.Handler
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.di.qualifier.Assets
import java.io.FileInputStream
import java.nio.FloatBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import javax.inject.Inject
import org.tensorflow.lite.InterpreterApi
import timber.log.Timber

abstract class SignalQualityClassifier(private val complete: (Boolean) -> Unit) {
    
    @field:Assets
    @Inject
    lateinit var assets: AssetManager
    
    protected var interpreter: InterpreterApi? = null
    private var initialized = false
    protected lateinit var modelName: String
    
    private val signalQualityHandler: Handler
        get() = SignalQualityAlgorithmManager.signalQualityHandler
    
    abstract val outputBufferSize: Int
    
    abstract fun classifyInternal(data: FloatBuffer): ClassifierResult
    
    /**
     * initialized is reset synchronously, so classify returns the zero-filled result from this
     * call until the posted load finishes.
     */
    fun initialize() {
        EDLibCore.component?.inject(this)
        initialized = false
        signalQualityHandler.post {
            // Memory-map the model file from the assets and hand it to the interpreter setup
            assets.openFd(modelName).use { modelFileDescriptor ->
                FileInputStream(modelFileDescriptor.fileDescriptor).use { inputStream ->
                    inputStream.channel.use { fileChannel ->
                        val modelMappedByteBuffer = fileChannel.map(
                            FileChannel.MapMode.READ_ONLY,
                            modelFileDescriptor.startOffset,
                            modelFileDescriptor.declaredLength
                        )
                        // The mapping covers only this asset's byte range, from startOffset for
                        // declaredLength bytes, within the file that the descriptor opens.
                        setupModel(modelMappedByteBuffer)
                    }
                }
            }
        }
    }
    
    /**
     * After this call classify returns zeros until reinitialize or initialize loads the model
     * again.
     */
    fun dispose() {
        initialized = false
        interpreter?.close()
        interpreter = null
    }
    
    /**
     * Does nothing while an interpreter exists; after dispose or a failed setup it starts a full
     * reload.
     */
    fun reinitialize() {
        if (interpreter == null) {
            initialize()
        }
    }
    
    /**
     * When the TfLite runtime is not ready, reports false without trying. The callback runs
     * exactly once per call and receives the final initialized state; an exception during creation
     * or tensor setup gives false.
     */
    fun setupModel(modelMappedByteBuffer: MappedByteBuffer) {
        if (!SignalQualityAlgorithmManager.tfLiteInitialized) {
            Timber.tag(TAG).e("*** tfLiteInitialized false!")
            complete(false)
            return
        }
        
        try {
            val intrpr =
                InterpreterApi.create(
                    modelMappedByteBuffer,
                    SignalQualityAlgorithmManager.interpreterApiOptions
                )
            intrpr.allocateTensors()
            val shape = intrpr.getInputTensor(0).shape()
            // Input length is the product of dimensions 1 and 2, so a shape of [1, 2000, 1] gives
            // 2000. The output length is the number of output tensors, not their element count.
            val inputLength = shape[1] * shape[2]
            val outputLength = intrpr.outputTensorCount
            setup(intrpr, inputLength, outputLength)
            interpreter = intrpr
            initialized = true
        } catch (e: Exception) {
            initialized = false
        }
        
        complete(initialized)
    }
    
    /**
     * The result starts as outputBufferSize zeros with a false flag. That value is returned
     * unchanged when the classifier is not initialized, when there is no interpreter, or when
     * inference throws.
     */
    fun classify(data: FloatArray): ClassifierResult {
        val resultList = MutableList(outputBufferSize) { 0f }
        val result = ClassifierResult(
            resultList.toTypedArray(),
            false
        )
        if (!initialized)
            return result
        
        interpreter?.let { intrpr ->
            try {
                intrpr.allocateTensors()
                // FloatBuffer.wrap shares the caller's array instead of copying it; rewind sets
                // the read position to 0.
                return classifyInternal(FloatBuffer.wrap(data).apply { rewind() })
            } catch (e: Exception) {
                Timber.tag(TAG).d("*** SQI failed, %s", e.message)
                return result
            }
        }
        
        return result
    }
    
    /**
     * Only logs the sizes and stores the interpreter; setupModel assigns the same interpreter
     * again afterwards.
     */
    fun setup(
        interpreter: InterpreterApi,
        inputLength: Int,
        outputLength: Int
    ) {
        Timber.tag(TAG).d(
            "setup interpreter, input length: %d, output length: %d",
            inputLength,
            outputLength
        )
        this.interpreter = interpreter
    }
    
    companion object {
        val TAG: String = SignalQualityClassifier::class.java.simpleName
    }
}
