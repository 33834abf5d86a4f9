package com.dorsazo.library.device.mock

import android.content.Context
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDLibCoreAccessor
import com.dorsazo.library.device.EDDuoDevice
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
 * Mock Eko DUO device that streams PCG audio data from wav files.
 */
class MockEDDuoDevice (context: Context) : EDDuoDevice(context), MockWavDevice {

    override var filtered: Boolean = false
    override var wavFileSelectionFailureListener: MockWavDevice.WavFileSelectionFailureListener? = null

    private var connectJob: Job? = null

    override var onBodySimulatedState: Boolean = false

    override lateinit var tempPcgFile: File
    override var tempEcgLead1File: File? = null
    override var tempEcgLead2File: File? = null

    override val mockContext: Context
        get() = context

    init {
        name = "Eko Duo Mock"
        batteryLevel = 100
        volumeLevel = 5
        filterMode = EDFilterMode.EDFilterModeDiaphragm
        address = "bb:bb:bb:bb:bb:bb"
        mcuSerialNumber = "11021964"
        firmwareVersion = "2.8"
    }

    override fun onWavFilesSelected(pcg: Boolean, ecg: Boolean, ecgLead2: Boolean) {
        if (pcg && ecg && ecgLead2) {
            connect()
        } else {
            wavFileSelectionFailureListener?.onSelectionFailed()
        }
    }

    /**
     * Unlike the setup below, this sets Connecting right after the parent connect(); an existing
     * manager is torn down only when the new one replaces it.
     */
    override fun connect() {
        super<EDDuoDevice>.connect()
        connectionState = EDLibCore.EDLibCoreConnectionState.Connecting

        // A repeated connect() replaces the pending attempt, so only the newest one assigns
        // adpcmManager.
        connectJob?.cancel()
        connectJob = CoroutineScope(Dispatchers.IO).launch {
            // Default to use PCG wav file - if PCG file hasn't been already been selected.
            if (!::tempPcgFile.isInitialized) {
                // The PCG and ECG lead 1 raw files are loaded; the Duo manager needs lead 1.
                useRawFiles(context, ecgLead1 = true)
            }

            // Simulate connection delay.
            delay(150L)
            // A job cancelled during the delay exits before creating a manager or reporting
            // connected.
            ensureActive()

            adpcmManager?.destroy()
            adpcmManager = getMockWavAdpcmManager(this@MockEDDuoDevice)

            // Continue processing as normal.
            withContext(Dispatchers.Main) {
                processConnected()
                EDLibCoreAccessor.onDeviceConnected(libCore, this@MockEDDuoDevice)
            }
        }
    }

    override fun disconnect(fromTimer: Boolean) {
        super.disconnect(fromTimer)
        connectJob?.cancel()
        connectJob = null

        // Check to see if it is backgrounded.
        val timer = backgroundConnectionTimer
        // A pending background timer means the disconnect happened while backgrounded. Its state
        // sequence then differs from the direct path below.
        if (timer != null) {
            timer.cancel()
            // The timer is cleared so a later disconnect takes the direct NotConnected path.
            backgroundConnectionTimer = null

            onConnectionStateChanged(
                EDLibCore.EDLibCoreConnectionState.BackgroundDisconnect,
                null
            )

            // NotConnected follows BackgroundDisconnect 150 ms later, so listeners see both states
            // in that order.
            handler.postDelayed({
                onConnectionStateChanged(
                    EDLibCore.EDLibCoreConnectionState.NotConnected,
                    null
                )
            }, 150L)
        } else {
            onConnectionStateChanged(
                EDLibCore.EDLibCoreConnectionState.NotConnected,
                null
            )
        }

        // The manager is destroyed on both paths, before the delayed NotConnected is posted.
        adpcmManager?.destroy()
        adpcmManager = null
    }

    private var sequenceNum: Int = 1
    private var sendCodecReset: Boolean = true

    override fun sendAdpcmResetFromAdpcmManager(sequenceNumber: Byte) {
        adpcmManager?.isRendering = true
        sequenceNum = sequenceNumber.toInt()
        sendCodecReset = true
    }

    override fun setDeviceFilterMode(filterMode: EDFilterMode) {
        if (filterMode == this.filterMode) return
        this.filterMode = filterMode
    }

    override fun enableFilterModeNotifications() {
        filterModeNotifying = true
    }

    override fun disableFilterModeNotifications() {
        filterModeNotifying = false
    }
}
