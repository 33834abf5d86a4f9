/*
 * After waiting the given delay, removes and runs the first queued set-notify action. Any
 * exception, including an empty queue, disconnects the device.
 */
package com.dorsazo.library.device

import android.util.Log
import kotlinx.coroutines.delay

suspend fun EDDevice.retrySetNotify(retrySetNotifyDelay: Long) {
    delay(retrySetNotifyDelay)
    try {
        setNotifyQueue.removeAt(0).invoke()

    } catch (e: Exception) {
        Log.e("EDDevice", "Error retrying set notify", e)
        this.disconnect()
    }
}
