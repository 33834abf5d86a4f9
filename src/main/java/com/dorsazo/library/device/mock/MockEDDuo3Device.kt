/*
 * Simulates a device whose audio comes from wav files. On connect it falls back to the bundled raw
 * files if no PCG file was chosen, waits 150 ms on an IO coroutine, then builds the ADPCM manager
 * from those files. It then switches to the main thread to finish the connection and notify the
 * library core. Disconnect cancels a pending connect, reports NotConnected and destroys the
 * manager.
 */
package com.dorsazo.library.device.mock

import android.content.Context
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDLibCoreAccessor
import com.dorsazo.library.device.EDDuo3Device
import com.dorsazo.library.device.enums.EDFilterMode
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mock Eko Core 500 device that streams audio data from wav files.
 */
class MockEDDuo3Device(context: Context) : EDDuo3Device(context), MockWavDevice {

    override var filtered: Boolean = false
    override var wavFileSelectionFailureListener: MockWavDevice.WavFileSelectionFailureListener? = null

    /**
     * Holds the pending connect coroutine. A new connect or a disconnect cancels it, so a
     * superseded attempt does not attach a manager.
     */
    private var connectJob: Job? = null

    override lateinit var tempPcgFile: File
    override var tempEcgLead1File: File? = null
    override var tempEcgLead2File: File? = null

    override var onBodySimulatedState: Boolean = true

    private var batteryDischargeJob: Job? = null

    companion object {
        private const val STARTING_BATTERY_LEVEL = 100
        private const val BATTERY_DISCHARGE_RATE = 0
    }

    override val mockContext: Context
        get() = context

    /**
     * Connects only when the PCG file and both ECG lead files were selected. Otherwise it reports
     * failure through the listener, and does nothing if no listener is set.
     */
    override fun onWavFilesSelected(pcg: Boolean, ecg: Boolean, ecgLead2: Boolean) {
        if (pcg && ecg && ecgLead2) {
            connect()
        } else {
            wavFileSelectionFailureListener?.onSelectionFailed()
        }
    }

    init {
        name = "Eko Core500 Mock"
        batteryLevel = STARTING_BATTERY_LEVEL
        volumeLevel = maxVolume
        filterMode = EDFilterMode.EDFilterModeWide
        address = "cc:cc:cc:cc:cc:cc"
        mcuSerialNumber = "87654321"
        firmwareVersion = "0.1"
    }

    override fun connect() {
        super<EDDuo3Device>.connect()

        // Clean up any existing adpcmManager.
        if (adpcmManager != null) {
            // Tears down a manager left from an earlier connection before the state moves to
            // Connecting.
            disconnect()
        }

        connectionState = EDLibCore.EDLibCoreConnectionState.Connecting

        connectJob?.cancel()
        connectJob = CoroutineScope(Dispatchers.IO).launch {
            // Default to the bundled raw PCG and ECG files if no PCG file has been selected yet.
            if (!::tempPcgFile.isInitialized) {
                useRawFiles(context, ecgLead1 = true, ecgLead2 = true)
            }

            // Simulate connection delay.
            delay(150L)
            // Stops here if the job was cancelled during the delay, before a manager is created.
            ensureActive()

            adpcmManager = getMockWavAdpcmManager(this@MockEDDuo3Device)

            // Continue processing as normal.
            withContext(Dispatchers.Main) {
                processConnected()
                EDLibCoreAccessor.onDeviceConnected(libCore, this@MockEDDuo3Device)
            }
        }
    }

    override fun disconnect(fromTimer: Boolean) {
        super.disconnect(fromTimer)

        connectJob?.cancel()
        connectJob = null
        batteryDischargeJob?.cancel()
        // Reports NotConnected on every call, even if no connection was made.
        onConnectionStateChanged(
            EDLibCore.EDLibCoreConnectionState.NotConnected,
            null
        )

        // Clearing the field after destroy keeps a later connect from tearing it down a second
        // time.
        adpcmManager?.destroy()
        adpcmManager = null
    }

    private var sequenceNum: Int = 1
    private var sendCodecReset: Boolean = true

    /**
     * The manager calls this to request a reset. It resumes rendering and stores the sequence
     * number; these two private fields are set only here.
     */
    override fun sendAdpcmResetFromAdpcmManager(sequenceNumber: Byte) {
        adpcmManager?.isRendering = true
        sequenceNum = sequenceNumber.toInt()
        sendCodecReset = true
    }

    override fun setDeviceFilterMode(filterMode: EDFilterMode) {
        // Leaves the mode untouched when it is already set.
        if (filterMode == this.filterMode) return

        this.filterMode = filterMode
    }

    override fun enableFilterModeNotifications() {
        filterModeNotifying = true
    }

    override fun disableFilterModeNotifications() {
        filterModeNotifying = false
    }

    override val isHeartRateAvailable: Boolean get() {
        return false
    }
}
