/*
 * Counts down a background connection window and, when it ends, disconnects the device with a true
 * flag; ticks do nothing.
 */
package com.dorsazo.library.device

import android.os.CountDownTimer
import android.util.Log
import com.dorsazo.library.utils.TestingUtils

/**
 * The interval comes before the duration here, the reverse of the superclass order.
 */
class BackgroundConnectionTimer(
    countDownInterval: Long,
    private val device: EDDevice,
    millisInFuture: Long,
) : CountDownTimer(
    millisInFuture,
    countDownInterval
) {
    override fun onTick(millisUntilFinished: Long) {
        // no operation required on tick
    }

    override fun onFinish() {
        Log.d("EDDevice", "Background connection time complete")
        // Disconnects only if a peripheral is held, or whenever the emulator check passes.
        if (device._peripheral != null || TestingUtils.isProbablyRunningOnEmulator()) {
            device.disconnect(true)
        }
    }
}
