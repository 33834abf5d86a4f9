// Stand-in for Play services TFLite (play-services-tflite-java), which no registry here serves.
// It would load the TensorFlow Lite runtime that Google Play services ships; there is no such
// runtime here, so initialisation fails, as it does on a phone without that module.
package com.google.android.gms.tflite.java

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.tflite.client.TfLiteInitializationOptions

object TfLite {
    @JvmStatic
    fun initialize(context: Context, options: TfLiteInitializationOptions): Task<Void> =
        Tasks.forException(IllegalStateException("The TensorFlow Lite runtime of Google Play services is not available"))
}
