package com.dorsazo.library.device

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.dorsazo.library.ADPCMManager
import com.dorsazo.library.EDAssetTransferManager
import com.dorsazo.library.EDBLEDeviceType
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.adpcm.ADPCMDependent
import com.dorsazo.library.interfaces.EDAutoRecordManagerListener
import com.dorsazo.library.interfaces.EDConnectionStateListener
import com.dorsazo.library.interfaces.EDMTUSizeListener
import com.dorsazo.library.interfaces.EDOTAUpdateListener
import com.dorsazo.library.interfaces.EDPeripheralBatteryLevelListener
import com.dorsazo.library.interfaces.EDPeripheralBondingListener
import com.dorsazo.library.interfaces.EDPeripheralConnectListener
import com.dorsazo.library.interfaces.EDPeripheralDeviceInfoListener
import com.dorsazo.library.interfaces.EDPeripheralFilterModeListener
import com.dorsazo.library.interfaces.EDPeripheralOutputDataPointListener
import com.dorsazo.library.interfaces.EDPeripheralSignalQualityListener
import com.dorsazo.library.interfaces.EDPeripheralVolumeListener
import com.dorsazo.library.models.DeviceInfo
import com.dorsazo.library.utils.StringUtil
import com.welie.blessed.BluetoothPeripheralCallback
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.Serializable
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class EDDevice : BluetoothPeripheralCallback(), Serializable, ADPCMDependent {

    //region Properties
    var file: File? = null
    private var firmwareVersion: String? = null
    private var connectionState: EDLibCore.EDLibCoreConnectionState? = null
    private var streamingDataJob: Job? = null

    var deviceInfo: DeviceInfo? = null
        private set

    var stateManager: EDStateManager? = null
        private set

    private var adpcmManager: ADPCMManager? = null

    private val scope : CoroutineScope = CoroutineScope(Dispatchers.IO)

    private val mainImmediateScope : CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    val libCore : EDLibCore by lazy { EDLibCore.getInstance() }

    @Throws(Exception::class)
    fun startAssetTransferSend(assetTransferFile: File) {
        // An empty path, or a transfer already in progress, makes this call a silent no-op.
        if (!TextUtils.isEmpty(assetTransferFile.path)) {
            if (!isPerformingAssetTransfer) {
                assetManager?.startSend(assetTransferFile)
            }
        }
    }

    fun startBulkAssetTransferSendAsync(
        outputDirectory: String,
        zipInputStream: FileInputStream,
        heartbeat: ((reset: Boolean) -> Unit)? = null): Deferred<Boolean> {

        // The result is true only when a non-empty asset list was dispatched. It is false when a
        // transfer is already running or the extracted directory is empty, and the caller's
        // heartbeat gets true only in the empty case.
        return CoroutineScope(Dispatchers.IO).async {
            val callbackScope = CoroutineScope(Dispatchers.Main.immediate)
            if (!isPerformingAssetTransfer) {
                val path = decompressAsync(
                    outputDirectory,
                    zipInputStream,
                    {
                        // Each decompression progress tick reaches the heartbeat on the main
                        // thread with reset false.
                        callbackScope.launch {
                            heartbeat?.let { it(false) }
                        }
                    }
                ).await()

                Log.v(TAG, "using path $path")
                val assets: MutableList<File> = mutableListOf()

                // listFiles() returns null when the path is not a readable directory, which leaves
                // the list empty.
                File(path).listFiles()?.run {
                    asIterable<File>()
                        .filter {
                            // Keeps files whose name is absent from fileListing. A null
                            // fileListing keeps them all, but unlike the private overload,
                            // directories are not excluded here.
                            fileListing == null || fileListing?.contains(it.name) == false
                        }
                        .forEach {
                            assets.add(it)
                        }
                }

                Log.d(TAG, "Asset transfer count: " + assets.size)

                if (assets.isNotEmpty()) {
                    // sendAssetList is called on the main thread, and the result only returns
                    // after it finishes.
                    withContext(Dispatchers.Main.immediate) {
                        sendAssetList(assets)
                    }
                    return@async true
                } else {
                    callbackScope.launch {
                        heartbeat?.let { it(true) }
                    }
                }
            }
            false
        }
    }

    private fun startBulkAssetTransferSend(
    file: File,
    isRetrying: Boolean = false,
        ): Boolean {
        // A retry skips the busy check so the same file set can be sent again while a transfer is
        // still flagged as running.
        if (!isPerformingAssetTransfer || isRetrying) {
            Log.v(TAG, "using path $file")
            val assets = EDAssetTransferManager.Asset.fromFiles(file.listFiles()
                ?.filter {
                    // Only regular files are sent. Subdirectories and names found in fileListing
                    // are skipped, and a null fileListing lets every file through.
                    it.isFile &&
                        (fileListing == null || fileListing?.contains(it.name) == false)
            } ?: listOf())

            Log.d(TAG, "Bulk: Asset transfer count: " + assets.size)

            if (assets.isNotEmpty()) {
                assetManager?.startSend(assets)
                return true
            }
        }
        // Reached when nothing was started, whether busy, empty or without a usable directory, so
        // the transfer UI is stopped here.
        assetManager?.stopUI()
        return false
    }

    fun startBulkAssetTransferSend(path: String): Boolean {
        // The directory is stored so that a later call to startBulkAssetTransferSend(isRetrying)
        // can resend from it without a path.
        this.file = File(path)
        return startBulkAssetTransferSend(File(path))
    }

    fun startBulkAssetTransferSend(isRetrying: Boolean = false): Boolean {
        // Returns false when no directory has been stored yet.
        return file?.run {
            startBulkAssetTransferSend(this, isRetrying)
        } ?: false
    }

    @Throws(FileNotFoundException::class)
    fun startAssetTransferReceive(assetTransferFile: File) {
        if (!TextUtils.isEmpty(assetTransferFile.path)) {
            if (!isPerformingAssetTransfer) {
                assetManager?.startReceive(assetTransferFile)
            }
        }
    }

    fun startAssetTransferList(assetTransferFile: File) {
        if (!TextUtils.isEmpty(assetTransferFile.path)) {
            if (!isPerformingAssetTransfer) {
                assetManager?.startListFiles(assetTransferFile)
            }
        }
    }

    fun startCrc32Calculation() {
        if (!isPerformingAssetTransfer) {
            assetManager?.startCrcCalculation()
        }
    }

    fun startGetDebugLog() {
        if (!isPerformingAssetTransfer) {
            assetManager?.startGetDebugLog()
        }
    }

    /**
     * An empty path, or an update already running, makes this call a silent no-op.
     */
    fun startOTAUpdate(updateFilePath: File) {
        if (!TextUtils.isEmpty(updateFilePath.absolutePath)) {
            if (!isPerformingOTAUpdate) {
                doOTAUpdate(updateFilePath)
            }
        }
    }

    fun setExpectedCrc32(
        expectedCrc: String?,
        crc32MismatchAction: ((errorCount: Int, message: String) -> Unit)?
    ) {
        // Both values are forwarded to the asset manager, and nothing happens when it is absent.
        assetManager?.setExpectedCrc32(expectedCrc)
        assetManager?.setCrc32MismatchAction(crc32MismatchAction)
    }

    /**
     * Returns false when there is no asset manager.
     */
    fun getIsCrc32BeingCheckedAfterTransfer(): Boolean {
        assetManager?.let {
            return it.isCrc32BeingCheckedAfterTransfer
        }
        return false
    }

    protected fun bootloaderCharacteristicChanged(
        value: ByteArray,
        characteristic: BluetoothGattCharacteristic
    ) {
        Log.i(TAG, "- - - bootloader characteristic changed with value of length ${value.size}")

        // The value, the characteristic UUID and instance, and the service UUID and instance are
        // all packed so a receiver can identify the exact characteristic.
        val extras = Bundle()
        extras.putByteArray(
            "EXTRA_BYTE_VALUE",
            value
        )
        extras.putString("EXTRA_BYTE_UUID_VALUE", characteristic.uuid.toString())
        extras.putInt("EXTRA_BYTE_INSTANCE_VALUE", characteristic.instanceId)
        extras.putString(
            "EXTRA_BYTE_SERVICE_UUID_VALUE",
            characteristic.service.uuid.toString()
        )
        extras.putInt(
            "EXTRA_BYTE_SERVICE_INSTANCE_VALUE",
            characteristic.service.instanceId
        )

        var i: Intent? = null

        // CORE2, DUO_3 and their DFU variants receive bootloader data under a different broadcast
        // action than all other types.
        if (type == EDBLEDeviceType.CORE2 ||
            type == EDBLEDeviceType.CORE2_DFU ||
            type == EDBLEDeviceType.DUO_3 ||
            type == EDBLEDeviceType.DUO_3_DFU
        ) {
            i = Intent("ACTION_OTA_DATA_AVAILABLE_V1")
        } else {
            i = Intent("com.cysmart.bluetooth.le.ACTION_OTA_DATA_AVAILABLE")
        }

        i.putExtras(extras)
        context.sendBroadcast(i)
    }

    fun shouldCaptureAndRecoverANCState(): Boolean {
        // Devices without active noise cancellation have no ANC state to save/restore.
        if (!isActiveNoiseCancellationAvailable) return false

        // CORE 2.0 running firmware older than 1.6.0 needs its ANC state captured and recovered
        val coreNewFirmware =
            firmwareVersion?.let { it ->
                StringUtil.isFirmwareNewerOrEqual(
                    it,
                    EDCore2Device.CORE2_FW_1_6_0
                )
            }
            ?: false

        // Do not record ANC state on DUO 3.0
        if (type == EDBLEDeviceType.DUO_3) return false

        // DUO_3 has already returned false, so every other type except CORE2 returns true. CORE2
        // returns true only when its firmware is below 1.6.0 or the firmware version is still
        // unknown, since a null version counts as not new.
        return type != EDBLEDeviceType.CORE2 || type == EDBLEDeviceType.CORE2 && !coreNewFirmware
    }
    //endregion

    // region ADPC
    private val signalQualityListener: EDPeripheralSignalQualityListener? get() = libCore.signalQualityListener
    private val peripheralConnectListener: EDPeripheralConnectListener? get() = libCore.connectListener
    private val mtuSizeListener: EDMTUSizeListener? get() = libCore.mtuSizeListener
    internal val outputDataPointListener: EDPeripheralOutputDataPointListener? get() = libCore.outputDataPointListener
    private val otaUpdateListener: EDOTAUpdateListener? get() = libCore.otaUpdateListener
    private val batteryLevelListener: EDPeripheralBatteryLevelListener? get() = libCore.batteryLevelListener
    private val volumeLevelListener: EDPeripheralVolumeListener? get() = libCore.volumeLevelListener
    private val bondingListener: EDPeripheralBondingListener? get() = libCore.deviceBondingListener
    private val autoRecordListener: EDAutoRecordManagerListener? get() = libCore.autoRecordListener
    private val connectionStateListeners: ArrayList<EDConnectionStateListener> get() = libCore.connectionStateListeners
    protected val deviceInfoListeners: ArrayList<EDPeripheralDeviceInfoListener> get() = libCore.deviceInfoListeners
    protected val filterModeListeners: ArrayList<EDPeripheralFilterModeListener> get() = libCore.filterModeListeners
    private val adpcmPayloadSizeListener: EDADPCMPayloadSizeListener? get() = libCore.adpcmPayloadSizeListener

    private fun startStreamingDataJob() {
        streamingDataFlow?.let {
            // The codec reset is sent only when the manager reports it is not rendering. With no
            // adpcmManager, neither branch runs and no reset is sent.
            if (adpcmManager?.isRendering() == false) {
                Log.d(TAG, "* * not rendering, sending codec reset")
                sendAdpcmResetFromAdpcmManager(0)
            } else if (adpcmManager?.isRendering() == true) {
                Log.d(TAG, "* * already rendering, not sending codec reset")
            }

            // The previous collector is cancelled first so that only one job ever consumes
            // streaming data.
            streamingDataJob?.cancel()

            // Collection runs on Main.immediate, which skips re-dispatching when the caller is
            // already on the main thread.
            streamingDataJob = mainImmediateScope.launch {
                collectStreamingData(streamingDataFlow = it)  }
        }
    }

    fun getCurrentConnectionState(): EDLibCore.EDLibCoreConnectionState? {
        return connectionState
    }

    @Deprecated(message = "Temporary internal use only.")
    interface EDADPCMPayloadSizeListener {
        fun onUpdate(adpcmPayloadSize: Int)
    }
    // endregion

    companion object {
        private const val TAG = "EDDevice"
    }
}
