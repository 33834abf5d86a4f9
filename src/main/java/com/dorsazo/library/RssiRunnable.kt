package com.dorsazo.library

import android.os.Handler
import android.os.Looper
import com.dorsazo.library.device.EDDevice

/**
 * Polls a device's RSSI: each start reads it once after [INTERVAL_MS], and each reading that
 * arrives starts the next run, so polling goes on while the device stays connected.
 */
class RssiRunnable(private val device: EDDevice) : Runnable {
    var started = false
        private set
    var finished = false
        private set

    private val handler = Handler(Looper.getMainLooper())

    fun start() {
        started = true
        finished = false
        handler.removeCallbacks(this)
        handler.postDelayed(this, INTERVAL_MS)
    }

    override fun run() {
        if (device.isConnected()) {
            device.readRemoteRssi()
        }
        finished = true
    }

    companion object {
        const val INTERVAL_MS = 1000L
    }
}
