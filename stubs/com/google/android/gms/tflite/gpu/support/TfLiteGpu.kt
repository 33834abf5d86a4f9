// Stand-in for Play services TFLite GPU (play-services-tflite-gpu), which no registry here
// serves. With no Play services runtime there is no GPU delegate.
package com.google.android.gms.tflite.gpu.support

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object TfLiteGpu {
    @JvmStatic
    fun isGpuDelegateAvailable(context: Context): Task<Boolean> = Tasks.forResult(false)
}
