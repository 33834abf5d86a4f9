/*
 * A bound service whose only output is onClear. onClear starts at 0 and is posted 1 when the app's
 * task is removed, after which the service stops itself. Clients bind through LocalBinder to reach
 * the instance and observe onClear.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.MutableLiveData

class ClearCallService : Service() {
    private val binder = LocalBinder()

    var onClear: MutableLiveData<Int> = MutableLiveData<Int>()

    init {
        onClear.value = 0
    }

    companion object {
        const val TAG = "ClearCallService"
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    inner class LocalBinder : Binder() {
        fun getService(): ClearCallService = this@ClearCallService
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.e(TAG, "END Call, send clear Call message")
        onClear.postValue(1)
        stopSelf()
    }
}
