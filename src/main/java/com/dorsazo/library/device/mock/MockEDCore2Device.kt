/*
 * Simulates a device without hardware by playing back WAV audio in place of a live connection.
 * Choosing files leads to connect, which runs a background job: it falls back to raw resource
 * files when no PCG file was set, waits briefly, builds a playback ADPCM manager, then reports the
 * connection on the main thread. disconnect cancels that job, reports the state change and
 * destroys the manager. Filter, notification and reset requests only update local fields.
 */
package com.dorsazo.library.device.mock

import android.content.Context

import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDLibCoreAccessor
import com.dorsazo.library.device.EDCore2Device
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
 * Mock implementation of the [EDCore2Device] class. Allows developers to test application functionality without actually requiring a device.
 */
class MockEDCore2Device(context: Context) : EDCore2Device(context), MockWavDevice {
    override var onBodySimulatedState: Boolean = false
    override lateinit var tempPcgFile: File
    override var tempEcgLead1File: File? = null
    override var tempEcgLead2File: File? = null
    override var filtered: Boolean = false
    override var wavFileSelectionFailureListener: MockWavDevice.WavFileSelectionFailureListener? = null

    override val mockContext: Context
            get() = context

    private var connectJob: Job? = null
    private var sequenceNum = 1

    private var sendCodecReset = true

    init {
        name = "Eko Core 2 Mock"
        batteryLevel = 100
        volumeLevel = 5
        filterMode = EDFilterMode.EDFilterModeWide
        address = "aa:aa:aa:aa:aa:aa"
        mcuSerialNumber = "03141992"
        firmwareVersion = "1.5.0"
    }

    /**
     * Only the PCG flag decides the outcome; the ECG flags are ignored here, and without a PCG
     * file the failure listener is told and nothing connects.
     */
    override fun onWavFilesSelected(pcg: Boolean, ecg: Boolean, ecgLead2: Boolean) {
        if (pcg) {
            connect()
        } else {
            wavFileSelectionFailureListener?.onSelectionFailed()
        }
    }

    /**
     * If no audio files were selected beforehand, the raw resource files are used.
     * @see EDCore2Device.connect
     */
    override fun connect() {
        super<EDCore2Device>.connect()

        connectionState = EDLibCore.EDLibCoreConnectionState.Connecting
        // Cancelling an earlier job keeps repeated connect calls from running two setups that each
        // assign adpcmManager and report a connection.
        connectJob?.cancel()
        connectJob = CoroutineScope(Dispatchers.IO).launch {

            // Checking isInitialized avoids the exception Kotlin throws when a lateinit property
            // is read before assignment.
            if (!(::tempPcgFile.isInitialized)) {
                useRawFiles(context)
            }

            delay(150)
            // If disconnect cancelled the job during the delay, this throws, so no manager is
            // built after disconnection.
            ensureActive()

            adpcmManager = getMockWavAdpcmManager(this@MockEDCore2Device)

            withContext(Dispatchers.Main) {
                processConnected()
                EDLibCoreAccessor.onDeviceConnected(libCore, this@MockEDCore2Device)
            }
        }
    }

    override fun disconnect(fromTimer: Boolean) {
        super.disconnect(fromTimer)
        connectJob?.cancel()
        connectJob = null
        // With a pending background timer, listeners see BackgroundDisconnect first and
        // NotConnected 150 ms later; otherwise NotConnected is reported at once.
        if (backgroundConnectionTimer != null) {
            backgroundConnectionTimer!!.cancel()
            backgroundConnectionTimer = null
            onConnectionStateChanged(EDLibCore.EDLibCoreConnectionState.BackgroundDisconnect, null)
            handler.postDelayed({
                onConnectionStateChanged(
                    EDLibCore.EDLibCoreConnectionState.NotConnected, null
                )
            }, 150)
        } else {
            onConnectionStateChanged(EDLibCore.EDLibCoreConnectionState.NotConnected, null)
        }

        adpcmManager?.destroy()
        adpcmManager = null
    }

    override fun sendAdpcmResetFromAdpcmManager(sequenceNumber: Byte) {
        adpcmManager?.isRendering = true
        // Byte to Int keeps the sign, so a byte of -1 is stored as -1.
        this.sequenceNum = sequenceNumber.toInt()
        this.sendCodecReset = true
    }

    /**
     * A request for the current mode returns early; otherwise only the local field changes.
     */
    override fun setDeviceFilterMode(filterMode: EDFilterMode) {
        if (filterMode == this.filterMode) {
            return
        }

        this.filterMode = filterMode
    }

    override fun enableFilterModeNotifications() {
        filterModeNotifying = true
    }

    override fun disableFilterModeNotifications() {
        filterModeNotifying = false
    }
}
