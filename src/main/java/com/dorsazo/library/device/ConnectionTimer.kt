/*
 * Times out a pending connection. The timer ticks every 1001 ms and does nothing on each tick.
 * When millisInFuture runs out, it cancels the device's connection timer and its peripheral
 * connection.
 */
package com.dorsazo.library.device

import android.os.CountDownTimer
import android.util.Log

class ConnectionTimer(
    millisInFuture: Long,
    private val device: EDDevice,
) : CountDownTimer(
    millisInFuture,
    1001L
) {
    override fun onTick(millisUntilFinished: Long) {
        // no operation required on tick
    }

    override fun onFinish() {
        Log.d("EDDevice", "Connection Timeout")
        // With no peripheral, there is nothing to cancel.
        if (device._peripheral != null) {
            device.connectionTimer?.cancel()
            device._peripheral?.cancelConnection()
        }
    }
}
