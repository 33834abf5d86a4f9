// Stand-in for Play services TFLite (play-services-tflite-java), which no registry here serves:
// the initialisation options that the signal-quality code builds.
package com.google.android.gms.tflite.client

class TfLiteInitializationOptions private constructor(val isGpuDelegateSupportEnabled: Boolean) {

    class Builder internal constructor() {
        private var enableGpuDelegateSupport = false

        fun setEnableGpuDelegateSupport(enable: Boolean): Builder = apply { enableGpuDelegateSupport = enable }

        fun build(): TfLiteInitializationOptions = TfLiteInitializationOptions(enableGpuDelegateSupport)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
