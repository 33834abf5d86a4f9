/*
 * Routes signal-quality classification requests from the AuscultationManager singleton to
 * TensorFlow Lite classifiers for PCG, ECG and ECG lead 2, and runs all model work on one shared
 * background handler thread. Building the manager, or calling connected(), writes the enable flags
 * to AuscultationManager, replaces the classifier for each enabled type and registers this object
 * as that type's classifier. interpret() posts each request to the handler thread and picks a
 * classifier by data type and lead. disconnected() detaches the classifiers at once but disposes
 * them later on that same thread. The companion object owns the thread, the one-time TfLite
 * runtime setup and the interpreter options that classifiers read.
 */
package com.dorsazo.library.utils

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.pelbefen.filter.AuscultationManager
import com.pelbefen.filter.DataType
import com.google.android.gms.tflite.client.TfLiteInitializationOptions
import com.google.android.gms.tflite.gpu.support.TfLiteGpu
import com.google.android.gms.tflite.java.TfLite
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.gpu.GpuDelegateFactory

class SignalQualityAlgorithmManager(
        val enablePCG: Boolean,
        val enableECG: Boolean,
        val enableECGLead2: Boolean = false
) : com.pelbefen.filter.SignalQualityClassifier {

    private var pcgSetupComplete = false
    private var ecgSetupComplete = false

    private var pcgClassifier: PCGSignalQualityClassifier? = null
    private var ecgClassifier: ECGSignalQualityClassifier? = null
    private var ecgLead2Classifier: ECGSignalQualityClassifier? = null

    init {
        initialize()
    }

    private val auscultationManager
        get() = AuscultationManager.getInstance()

    /**
     * Writes the enable flag for every type, false ones included, but builds classifiers only for
     * enabled types; any existing classifier is disposed before it is replaced, so calling this
     * again on connect does not leave an old interpreter open.
     */
    private fun initialize() {
        auscultationManager.audioSignalQualityEnabled = enablePCG
        auscultationManager.ecgSignalQualityEnabled = enableECG
        auscultationManager.ecgLead2SignalQualityEnabled = enableECGLead2

        if (enableECG) {
            ecgClassifier?.dispose()
            ecgClassifier = ECGSignalQualityClassifier{ ecgSetupComplete = it }
            auscultationManager.ecgSignalQualityClassifier = this
        }
        if (enableECGLead2) {
            ecgLead2Classifier?.dispose()
            ecgLead2Classifier = ECGSignalQualityClassifier{ ecgSetupComplete = it }
            auscultationManager.ecgLead2SignalQualityClassifier = this
        }
        if (enablePCG) {
            pcgClassifier?.dispose()
            pcgClassifier = PCGSignalQualityClassifier{ pcgSetupComplete = it }
            auscultationManager.audioSignalQualityClassifier = this
        }
    }

    fun connected() {
        initialize()
    }

    /**
     * The fields are cleared right away, so requests that run later find null and skip. Disposal
     * is posted to the single handler thread, where tasks run in order, so an interpreter is never
     * closed while a classify call is running on that thread.
     */
    fun disconnected() {
        val ecg = ecgClassifier
        val ecgLead2 = ecgLead2Classifier
        val pcg = pcgClassifier
        ecgClassifier = null
        ecgLead2Classifier = null
        pcgClassifier = null
        signalQualityHandler.post {
            ecg?.dispose()
            ecgLead2?.dispose()
            pcg?.dispose()
        }
    }

    /**
     * The result callback runs on the handler thread, not on the caller's thread. It is skipped
     * when the matching classifier is null or when an ECG lead is neither 1 nor 2. A failed
     * classify still delivers its zero-filled values.
     */
    override fun interpret(
            type: DataType,
            data: FloatArray,
            lead: Int,
            result: ((Array<Float>) -> Unit)
    ) {
        signalQualityHandler.post {
            when (type) {
                DataType.ECG -> {
                    // Lead 1 goes to the main ECG classifier and lead 2 to the lead-2 classifier;
                    // both take the same DataType.ECG.
                    if (lead == 1)
                        ecgClassifier?.classify(data)?.let { result(it.sqiValues) }
                    else if (lead == 2) ecgLead2Classifier?.classify(data)?.let { result(it.sqiValues) }
                }
                DataType.PCG -> pcgClassifier?.classify(data)?.let { result(it.sqiValues) }
            }
        }
    }

    companion object {
        /**
         * Started once when the companion is first used; every manager and classifier instance
         * shares this thread and its handler.
         */
        private val signalQualityHandlerThread = HandlerThread("AS signalQualityHandlerThread")

        val signalQualityHandler: Handler

        var tfLiteInitialized = false
            private set

        val TAG: String = SignalQualityAlgorithmManager::class.java.simpleName

        private var tfLiteGpuDelegateSupported = false

        init {
            signalQualityHandlerThread.start()
            signalQualityHandler = Handler(signalQualityHandlerThread.looper)
        }

        /**
         * The early return applies only after an earlier attempt has succeeded, so a call made
         * while one is still pending starts another attempt. The GPU availability result decides
         * whether the runtime is initialized with GPU delegate support. Until the success listener
         * sets tfLiteInitialized, classifier setup reports failure.
         */
        @JvmStatic
        fun initializeTfLite(context: Context) {
            if (tfLiteInitialized) return
            signalQualityHandler.post {
                TfLiteGpu.isGpuDelegateAvailable(context).continueWith { task ->
                    tfLiteGpuDelegateSupported = task.result

                    TfLite.initialize(
                            context,
                            TfLiteInitializationOptions.builder()
                                    .setEnableGpuDelegateSupport(tfLiteGpuDelegateSupported).build()
                    )
                            .addOnSuccessListener {
                                Log.d(TAG, "initializeTfLite success")
                                tfLiteInitialized = true
                            }
                            .addOnFailureListener { Log.e(TAG, "initializeTfLite failure") }
                }
            }
        }

        /**
         * Builds a fresh Options on each read and uses only the runtime provided by the system.
         * The GPU delegate factory is added only if the availability check reported true, so
         * options read before initializeTfLite finishes have no GPU delegate.
         */
        val interpreterApiOptions: InterpreterApi.Options
            get() {
                val options = InterpreterApi.Options()
                        .setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY)
                if (tfLiteGpuDelegateSupported) {
                    options.addDelegateFactory(GpuDelegateFactory())
                }
                return options
            }
    }
}
