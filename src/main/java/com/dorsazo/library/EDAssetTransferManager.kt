/*
 * Runs a block-windowed file transfer protocol over one BLE characteristic of an EDDevice. It
 * builds 21-byte little-endian command frames and writes them in MTU-sized chunks. Replies reach
 * processResponse as 11-byte info frames or as data blocks that start with a sequence number.
 * Sending goes startSend, then a Write command, then an ok reply that sets window and block size,
 * then sendNextWindow streams blocks; missedBlock, crcPass, crcFail, assetExists and busy replies
 * drive retries and the move to the next asset. Receiving goes startReceive or startListFiles,
 * then an ok reply with size and CRC16, then processIncomingBlock collects the blocks, checks them
 * and acknowledges. Direction, sequence number, indexes and streams are shared by every path and
 * reset by cleanup, and an optional asset CRC32 check runs through startCrcCalculation, a delayed
 * startGetDebugLog and processDebugResponse.
 */
package com.dorsazo.library

import android.bluetooth.BluetoothGattCharacteristic
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.models.FileListing
import com.dorsazo.library.utils.ConvertUtils.byteArrayToHex
import com.dorsazo.library.utils.calculateCRC16CCITT
import com.dorsazo.library.utils.getInstance
import com.pelbefen.filter.AuscultationManager
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.ConnectionPriority
import com.welie.blessed.WriteType
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Construction throws IllegalStateException when the device has no asset transfer characteristic,
 * so any instance always has one to write commands to.
 */
class EDAssetTransferManager(private val device: EDDevice) {
    companion object {
        private val TAG = EDAssetTransferManager::class.java.simpleName
        /**
         * Delay in milliseconds used before StartUI, between a Cancel and the restarted send after
         * a busy reply, and before completeAssetListing is reported.
         */
        private const val COMMAND_PROCESS_DELAY: Long = 50
        /**
         * Used by startSend(asset, withDelay = true); at 0 the send is still posted to the
         * handler, so it runs after the current message rather than inline.
         */
        private const val ASSET_LIST_MINIMUM_DELAY: Long = 0
        private const val ASSET_LIST_DELAY_BASED_ON_SIZE: Boolean = false
        /**
         * Gates the HIGH connection priority request made when a single file transfer starts.
         */
        private const val REQUEST_CONNECTION_PRIORITY: Boolean = true
        /**
         * Wait after a connection priority request before the first command is written; callers
         * add 1, so the effective delay is 501 ms.
         */
        private const val AVG_REQUEST_CONNECTION_PRIORITY_DURATION: Long = 500
        /**
         * busyCount is pre-incremented before this check, so the first and second busy replies are
         * retried (counts 1 and 2) and the third ends in an error.
         */
        private const val BUSY_COUNT_LIMIT: Int = 3
        /**
         * Number of full resends allowed after the device's asset CRC32 differs from
         * expectedCrc32.
         */
        private const val MAX_CRC32_CHECK_RETRY_COUNT = 3
        /**
         * Ten seconds between starting the device-side CRC32 calculation and reading its result;
         * it is also the polling interval while the result is still in progress.
         */
        public const val CRC_CALCULATION_DELAY_TO_READ: Long = 1000 * 10
        /**
         * Chunk size is maxOf(MTU_DEFAULT, device.mtu - MTU_NUM_BYTES_TO_SUBTRACT); an MTU of 247
         * gives 244-byte chunks, and an MTU of 23 or less gives 20.
         */
        public const val MTU_DEFAULT =  20
        public const val MTU_NUM_BYTES_TO_SUBTRACT =  3
        /**
         * Lives in the companion object, so every manager instance shares this single fair permit;
         * each chunk write in writeCommandNoResponse acquires it and releases it again.
         */
        val writeSemaphore: Semaphore = Semaphore(1, true)
    }

    var peripheral: BluetoothPeripheral? = null

    /**
     * States reported to the device through EDAssetTransferManagerStatus; description gives the
     * display text for each state.
     */
    enum class EDAssetTransferManagerState {
        notStarted,
        characteristicFound,
        transfering,
        cancelled,
        error,
        verify,
        completeAssetListing,
        complete;

        fun description(): String {
            return when (this) {
                notStarted -> "Not started"
                characteristicFound -> "File Transfer characteristic found"
                transfering -> "Transferring"
                cancelled -> "Cancelled"
                error -> "Error"
                verify -> "Verifying"
                complete -> "Complete"
                completeAssetListing -> "Complete asset listing"
            }
        }
    }

    /**
     * Only Completed is built in this class, and it carries the device's CRC32 as eight hex digits
     * when it differs from the expected value before a transfer.
     */
    sealed class CrcCalculationState {
        data object NotStarted: CrcCalculationState()
        data object Started: CrcCalculationState()
        data class Completed(val crc32: String): CrcCalculationState()
    }

    /**
     * Pairs the status read from the first int of a debug reply with the second int formatted as
     * hex text.
     */
    data class Crc32Response(val status: Crc32ResponseStatus, val crc32Value: String) {
        companion object {
            fun parseResponse(code: Int, value: String): Crc32Response {
                return Crc32Response(Crc32ResponseStatus.fromInt(code), value)
            }
        }

        enum class Crc32ResponseStatus(val value: Int) {
            invalid(0),
            inProgress(1),
            valid(2);

            companion object {
                /**
                 * Any code other than 1 or 2 becomes invalid, which processDebugResponse treats as
                 * a request to start a new calculation.
                 */
                fun fromInt(value: Int): Crc32ResponseStatus {
                    return entries.firstOrNull { it.value == value } ?: invalid
                }
            }
        }
    }

    enum class Direction {
        none,
        sending,
        receiving
    }

    /**
     * A snapshot sent to the device on each state or progress change; error text is set only by
     * sendError and carried forward by later updates.
     */
    data class EDAssetTransferManagerStatus(val state: EDAssetTransferManagerState?, val percentage: Int?, val error: String? = null)

    /**
     * Each command frame is 21 bytes little-endian: type byte, 4-byte length, 2-byte CRC16, window
     * size byte and a 13-byte zero-padded name field (1 + 4 + 2 + 1 + 13 = 21).
     */
    sealed class Command {
        companion object {
            private const val SIZE = 21
            /**
             * 32 MiB, which is 33554432 bytes; validateAssetToSend rejects only data larger than
             * this, so exactly 32 MiB is accepted.
             */
            internal const val FILE_LENGTH_LIMIT: Long = 32 * 1024 * 1024

            /**
             * Matches the width of the name field in every command frame.
             */
            internal const val FILE_NAME_LIMIT: Int = 13
            /**
             * Window size advertised in every command; the device's ok reply decides the window
             * actually used in sendNextWindow.
             */
            private const val RECOMMENDED_WINDOW_SIZE: Int = 10

            private val NO_CRC_TEST_VERSIONS = listOf(
                "1.99.0"
            )
            /**
             * Lowest firmware version for which checkVersionShouldPerformCrc returns true.
             */
            private const val CRC_ASSETS_VERSION: String = "1.1.1"

            /**
             * Returns true when version1 is equal to or newer than version2, comparing
             * dot-separated numbers from the left and reading missing or non-numeric parts as 0.
             * "1.2" against "1.1.1" is true at the second part, and "1.1" against "1.1.1" is false
             * at the third (0 < 1). "1.1.1-beta" reads its last part as 0, so it compares as 1.1.0
             * and also gives false.
             */
            private fun compareVersions(version1: String, version2: String): Boolean {
                val v1Parts = version1.split(".")
                val v2Parts = version2.split(".")
                val maxLength = maxOf(v1Parts.size, v2Parts.size)
                for (i in 0 until maxLength) {
                    val v1 = if (i < v1Parts.size) v1Parts[i].toIntOrNull() ?: 0 else 0
                    val v2 = if (i < v2Parts.size) v2Parts[i].toIntOrNull() ?: 0 else 0
                    if (v1 < v2) {
                        return false
                    } else if (v1 > v2) {
                        return true
                    }
                }
                return true
            }

            fun String.checkVersionShouldPerformCrc(): Boolean {
                return compareVersions(this, CRC_ASSETS_VERSION)
            }
        }

        /**
         * A single-byte frame, unlike the 21-byte commands; startGetDebugLog writes it with
         * response to the debug characteristic, not to the transfer characteristic.
         */
        class GetDebugAssetsCrc32() : Command() {
            val data: ByteArray = byteArrayOf(5)
        }

        class CalculateAssetsCrc() : Command() {
            private companion object {
                private const val TYPE: Int = 9
            }

            /**
             * Only the type byte is set; length, CRC and name stay zero, because
             * ByteBuffer.allocate zero-fills.
             */
            val data: ByteArray =
                ByteBuffer.allocate(SIZE)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(TYPE.toByte())
                    .putInt(0)
                    .putShort(0)
                    .put(RECOMMENDED_WINDOW_SIZE.toByte())
                    .put(ByteArray(FILE_NAME_LIMIT))
                    .array()
        }

        /**
         * Sent by cancel() and before a send is restarted after a busy reply.
         */
        class Cancel : Command() {
            private companion object {
                private const val TYPE: Int = 4
            }

            val data: ByteArray = ByteBuffer.allocate(SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(TYPE.toByte())
                .putInt(0)
                .putShort(0)
                .put(RECOMMENDED_WINDOW_SIZE.toByte())
                .put(ByteArray(FILE_NAME_LIMIT))
                .array()
        }
        /**
         * The device answers with an info frame and data blocks, which processIncomingBlock
         * collects and parses into fileListing.
         */
        class List : Command() {
            private companion object {
                private const val TYPE: Int = 5
            }

            val data: ByteArray = ByteBuffer.allocate(SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(TYPE.toByte())
                .putInt(0)
                .putShort(0)
                .put(RECOMMENDED_WINDOW_SIZE.toByte())
                .put(ByteArray(FILE_NAME_LIMIT))
                .array()
        }

        /**
         * The name is cut to 13 characters; a null file leaves the whole name field as zeros.
         */
        class Read(file: File? = null) : Command() {
            private companion object {
                private const val TYPE: Int = 1
            }

            val fileName: String? = file?.name?.let {
                if (it.length > FILE_NAME_LIMIT) it.substring(0, FILE_NAME_LIMIT) else it
            }

            /**
             * After the character cut, the UTF-8 bytes are cut again to 13, because multi-byte
             * characters can make 13 characters longer than 13 bytes; shorter names leave the rest
             * of the field zero.
             */
            val data: ByteArray =
                ByteBuffer.allocate(SIZE)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(TYPE.toByte())
                    .putInt(0)
                    .putShort(0)
                    .put(RECOMMENDED_WINDOW_SIZE.toByte())
                    .put(fileName.orEmpty().toByteArray().let { it.copyOf(minOf(it.size, FILE_NAME_LIMIT)) })
                    .array()
        }

        class StartUI : Command() {
            private companion object {
                private const val TYPE: Int = 6
            }

            val data: ByteArray =
                ByteBuffer.allocate(SIZE)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(TYPE.toByte())
                    .putInt(0)
                    .putShort(0)
                    .put(RECOMMENDED_WINDOW_SIZE.toByte())
                    .put(ByteArray(FILE_NAME_LIMIT))
                    .array()
        }

        class StopUI : Command() {
            private companion object {
                private const val TYPE: Int = 7
            }

            val data: ByteArray =
                ByteBuffer.allocate(SIZE)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(TYPE.toByte())
                    .putInt(0)
                    .putShort(0)
                    .put(RECOMMENDED_WINDOW_SIZE.toByte())
                    .put(ByteArray(FILE_NAME_LIMIT))
                    .array()
        }

        /**
         * Unlike the other commands, it carries the real data length and the CRC16 of the whole
         * data, seeded with 0. The name is cut to 13 bytes here but not to 13 characters.
         */
        class Write(fileName: String, fileData: ByteArray, auscultationManager: AuscultationManager) : Command() {
            private companion object {
                private const val TYPE: Int = 2
            }

            /**
             * The UShort is written through toShort, which keeps the same 16 bits; 0xBEEF becomes
             * -16657 but still goes out as bytes EF BE.
             */
            val crc: UShort = auscultationManager.calculateCRC16CCITT(fileData, fileData.size, 0u)
            val data: ByteArray = ByteBuffer.allocate(SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(TYPE.toByte())
                .putInt(fileData.size)
                .putShort(crc.toShort())
                .put(RECOMMENDED_WINDOW_SIZE.toByte())
                .put(fileName.toByteArray().let { it.copyOf(minOf(it.size, FILE_NAME_LIMIT)) })
                .array()
        }
    }

    /**
     * Holds a whole asset in memory as a name and its bytes.
     */
    class Asset(val name: String, val data: ByteArray) {

        companion object {
            /**
             * Skips entries that are not regular files, such as directories, and reads each file
             * fully into memory; an empty input gives an empty list.
             */
            fun fromFiles(files: List<File>): List<Asset> {
                val assets = mutableListOf<Asset>()
                files.forEach { file ->
                    if (file.isFile) {
                        val name = file.name
                        val data = file.readBytes()
                        val asset = Asset(name, data)
                        assets.add(asset)
                    }
                }
                return assets
            }
        }
    }

    /**
     * value matches the first byte of an info frame. error only chooses between error and debug
     * logging, and ack marks replies that processResponse just logs.
     */
    enum class ResponseCode(val value: Int, val error: Boolean, val ack: Boolean) {
        invalid(-1, true, false),
        ok(0, false, false),
        busy(1, false, false),
        missedBlock(2, false, false),
        nope(3, true, false),
        crcFail(4, true, false),
        assetExists(5, false, false),
        crcPass(6, false, false),
        badRequest(7, true, false),
        notImplemented(8, true, false),
        cancelled(9, false, true),
        uiStarted(10, false, true),
        uiStopped(11, false, true);

        companion object {
            /**
             * Unknown codes map to invalid. The byte is read signed, so 0xFF arrives as -1 and
             * also maps to invalid.
             */
            fun fromInt(value: Int): ResponseCode {
                return values().firstOrNull { it.value == value } ?: invalid
            }
        }

        override fun toString(): String {
            return when (this) {
                invalid -> "Invalid"
                ok -> "OK"
                busy -> "Busy"
                missedBlock -> "Missed Block"
                nope -> "Nope"
                crcFail -> "CRC Fail"
                assetExists -> "Asset Exists"
                crcPass -> "CRC Pass"
                badRequest -> "Bad Request"
                notImplemented -> "Not Implemented"
                cancelled -> "Cancelled"
                uiStarted -> "UI Started"
                uiStopped -> "UI Stopped"
            }
        }
    }

    /**
     * size is the expected frame length: 11 for Info and blockSize + 2 for Block.
     */
    sealed class Response(val size: Int) {
        class Info(
            val code: ResponseCode,
            val windowSize: Byte,
            val blockSize: UInt,
            val expectedBlock: Short,
            val crc: Short,
            val fileSize: Int
        ) : Response(SIZE) {
            companion object {
                /**
                 * 1 code + 1 window + 1 block size + 2 expected block + 2 CRC + 4 file size = 11
                 * bytes.
                 */
                const val SIZE = 11
            }
        }

        /**
         * A block frame is a 2-byte little-endian sequence number followed by exactly blockSize
         * payload bytes.
         */
        class Block(val sequence: Short, blockSize: UInt, val data: ByteArray) : Response((blockSize + 2u).toInt())

        companion object {
            @JvmStatic
            fun parse(value: ByteArray, blockSize: UInt = 0u): Response? {
                if (value.size == Info.SIZE) {
                    val code = ResponseCode.fromInt(value[0].toInt())
                    val windowSize = value[1]
                    // Read as unsigned, so a block size byte of 0xFB gives 251 rather than -5.
                    val blockSize = value[2].toUByte().toUInt()
                    // wrap(value, 3, 2) puts the position at offset 3, so the short is read from
                    // bytes 3 and 4.
                    val expectedBlock = ByteBuffer.wrap(value, 3, 2).order(ByteOrder.LITTLE_ENDIAN).short
                    val crc = ByteBuffer.wrap(value, 5, 2).order(ByteOrder.LITTLE_ENDIAN).short
                    val fileSize = ByteBuffer.wrap(value, 7, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    return Info(code, windowSize, blockSize, expectedBlock, crc, fileSize)
                } else if (value.size.toUInt() == blockSize + 2u) {
                    val sequence = ByteBuffer.wrap(value, 0, 2).order(ByteOrder.LITTLE_ENDIAN).short
                    // Drops the two sequence bytes and keeps only the payload.
                    val data = value.copyOfRange(2, value.size)
                    return Block(sequence, blockSize, data)
                }
                return null
            }
        }
    }

    /**
     * Decides how processResponse reads incoming frames. startSend sets it to sending,
     * startReceive and startListFiles to receiving, and cleanup, completeAssetListing and
     * processDebugResponse set it back to none.
     */
    var directionTransferring: Direction = Direction.none
        private set
    private val auscultationManager = AuscultationManager.getInstance()

    private var connectionTimer: CountDownTimer? = null

    /**
     * Resolved once at construction; every command except the debug read goes to this
     * characteristic.
     */
    private val characteristic: BluetoothGattCharacteristic = device.assetTransferCharacteristic
        ?: throw IllegalStateException("Device does not support file transfer")

    /**
     * Set by startListFiles and cleared by cleanup or once the listing has been parsed; while
     * true, received blocks are also copied into fileListingBuffer.
     */
    private var expectingFileListing: Boolean = false
    /**
     * An 8 KiB buffer used when startListFiles gets no output file.
     */
    private var fileListingBuffer: ByteBuffer? = null
    /**
     * Filled only after a listing transfer passes its CRC16 check.
     */
    var fileListing: FileListing? = null
        private set

    /**
     * Send side: a stream over the data being sent, reset and skipped for each window so missed
     * blocks can be resent.
     */
    private var fileDataInputStream: ByteArrayInputStream? = null
    private var fileOutputStream: OpenBufferedOutputStream? = null
    private var file: File? = null
    /**
     * Total byte count of the current transfer: the size of the outgoing data, or the size
     * announced by the device's ok reply when receiving.
     */
    private var fileLength = 0

    /**
     * Queue for a multi-asset send; null for single sends, and replaced by the retry list during a
     * retry round.
     */
    private var assets: List<Asset>? = null
    private var assetListIndex: Int = 0
    /**
     * Collects assets whose send ended in crcFail; sendNextRetryAsset turns them into a new round
     * once the main list is exhausted.
     */
    private val retryAssets: MutableList<Asset> = mutableListOf()
    private var isRetrying = false
    /**
     * Highest percentage reported so far; during retry rounds, progress is scaled into the range
     * between this peak and 100.
     */
    private var progressPeak = 0
    /**
     * Size of the original asset list, kept when the list is swapped for retries so progress can
     * still be measured against it.
     */
    private var tempAssetsSize = 0

    /**
     * 251 until an ok reply sets the block size chosen by the device.
     */
    var blockSize: UInt = 251u
        private set

    private var windowSize = 10
    /**
     * Next block to send or expect; reset to 0 at each start and moved to the device's expected
     * block by sendNextWindow.
     */
    var sequenceNumber: Short = 0
    private var totalBlocks = 0
    /**
     * Loop flag for the window coroutine; stopCurrentWindow and cleanup clear it so the loop stops
     * before its next block.
     */
    private var keepGoing = false

    private var busyCount: Int = 0
    private var fileName: String? = null

    /**
     * CRC16 announced by the device's ok reply; calculatedCRC is built up block by block and
     * compared with it after the last block.
     */
    private var expectedCRC: UShort = 0u
    private var calculatedCRC: UShort = 0u

    private var totalBytesRead = 0

    /**
     * Main-looper handler, so every delayed step here runs on the main thread; cleanup removes
     * everything still pending on it.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * A three-second timer whose ticks are ignored. It is restarted after each full block and on
     * receive starts, and cancelled when a block arrives; if it runs out, the device is asked to
     * resend from sequenceNumber.
     */
    private val receiveTimer = object : CountDownTimer(3000, 100) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            // skip if transfer is complete, failed or not started
            if (listOf(
                    EDAssetTransferManagerState.complete,
                    EDAssetTransferManagerState.error,
                    EDAssetTransferManagerState.notStarted
                ).contains(device.assetTransferStatus?.state)) return

            // Asks the device to resend from the block that was expected but did not arrive.
            sendMissedBlock(sequenceNumber)
        }
    }

    /**
     * While true, sendError returns without doing anything. startCrcCalculation sets it and
     * startGetDebugLog clears it.
     */
    private var isCalculatingCrc32 = false
    var calculatedCrc32: String? = null
    private var crc32CheckRetryCount = 0
    private val maxCrc32CheckRetryCount = MAX_CRC32_CHECK_RETRY_COUNT
    /**
     * Called with the new retry count and the device's CRC32 text each time a mismatch triggers a
     * resend.
     */
    var crc32MismatchAction: ((Int, String) -> Unit)? = null
    /**
     * Compared with the device's CRC32. After a transfer, a null value counts as a match and
     * completes the transfer.
     */
    var expectedCrc32: String? = null
    var transferredAssetsCount = 0
    /**
     * Set by checkCrc32ValuesAfterTransfer so a valid CRC32 reply goes to the after-transfer path.
     */
    var isCrc32BeingCheckedAfterTransfer = false

    /**
     * Resets the receive accounting before blocks arrive: length and expected CRC come from the ok
     * reply, and the running count and CRC start at 0.
     */
    fun setSizeOfIncomingFileTo(size: Int, crc: UShort) {
        fileLength = size
        totalBytesRead = 0
        calculatedCRC = 0u
        expectedCRC = crc
    }

    /**
     * Reads two little-endian ints from the debug reply and formats the second as eight uppercase
     * hex digits; bytes 02 00 00 00 78 56 34 12 give status valid and value "12345678". Invalid
     * starts a new calculation and reads again after 10 s, inProgress only reads again after 10 s,
     * and valid stores the value. A reply shorter than 8 bytes makes the ByteBuffer throw
     * BufferUnderflowException.
     */
    fun processDebugResponse(value: ByteArray) {
        directionTransferring = Direction.none
        val byteBuffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        val version = byteBuffer.int
        // first 4 bytes hold the status code, the next 4 the CRC32 value
        val logLength = byteBuffer.int
        // %08X prints negative ints in two's complement, so -1 becomes "FFFFFFFF".
        val logData = String.format("%08X", logLength)
        val crc32Response = Crc32Response.parseResponse(version, logData)
        when (crc32Response.status) {
            Crc32Response.Crc32ResponseStatus.invalid -> {
                startCrcCalculation()
                handler.postDelayed({ startGetDebugLog() }, CRC_CALCULATION_DELAY_TO_READ)
            }
            Crc32Response.Crc32ResponseStatus.inProgress -> {
                handler.postDelayed({ startGetDebugLog() }, CRC_CALCULATION_DELAY_TO_READ)
            }
            Crc32Response.Crc32ResponseStatus.valid -> {
                calculatedCrc32 = crc32Response.crc32Value
                // Both a pending after-transfer check and any earlier retry send the result down
                // the after-transfer path, so a retry's result is not taken as a fresh
                // pre-transfer check.
                if (isCrc32BeingCheckedAfterTransfer || crc32CheckRetryCount > 0)
                    onCrc32CalculatedAfterTransfer()
                else onCrc32CalculatedBeforeTransfer()
            }
        }
    }

    /**
     * Handles a CRC32 read before any transfer. A mismatch reports Completed with the device
     * value, starts the asset list transfer for device.file and sends StartUI. A match needs no
     * transfer, so progress goes to 100 and the state to complete. If device.file is null, a
     * mismatch does nothing.
     */
    private fun onCrc32CalculatedBeforeTransfer() {
        if (calculatedCrc32 != expectedCrc32) {
            directionTransferring = Direction.none
            device.file?.let {
                device.updateAssetTransferStatus(
                    CrcCalculationState.Completed(
                        calculatedCrc32.orEmpty()
                    )
                )
                device.startAssetTransferList(it)
                startUI()
            }
        } else {
            sendProgress(100)
            sendState(EDAssetTransferManagerState.complete)
        }
    }

    /**
     * Handles a CRC32 read after a transfer. A mismatch with a non-null expectedCrc32 triggers a
     * full bulk resend; the count rises after the resend starts, so the callback sees 1, 2, then
     * 3, and a fourth mismatch ends in an error. A match or a null expectation completes.
     */
    private fun onCrc32CalculatedAfterTransfer() {
        isCrc32BeingCheckedAfterTransfer = false
        if (expectedCrc32 != calculatedCrc32 && expectedCrc32 != null) {
            if (crc32CheckRetryCount < maxCrc32CheckRetryCount) {
                directionTransferring = Direction.sending
                device.startBulkAssetTransferSend(true)
                ++crc32CheckRetryCount
                crc32MismatchAction?.invoke(crc32CheckRetryCount, calculatedCrc32.toString())
            } else {
                sendError("CRC32 mismatch after retrying")
            }
        } else {
            sendState(EDAssetTransferManagerState.complete)
        }
    }

    /**
     * Entry point for notifications on the transfer characteristic; the frame is parsed with the
     * current block size, so setBlockSize has to run before block frames arrive.
     */
    fun processResponse(value: ByteArray) {
        val response = Response.parse(value, blockSize)
        // Acknowledgement codes (cancelled, uiStarted, uiStopped) skip all direction handling and
        // are only logged.
        if (!((response is Response.Info) && response.code.ack)) {
            when (directionTransferring) {
                Direction.sending -> {
                    // While sending, the device only replies with info frames; anything else
                    // aborts the transfer.
                    if (response !is Response.Info) return sendError("unexpected response, length ${value.size}")
                    if (response.code.error) {
                        Log.e(TAG, "response ${response.code} ${byteArrayToHex(value)}")
                    } else {
                        Log.d(TAG, "response ${response.code} ${byteArrayToHex(value)}")
                    }
                    when (response.code) {
                        ResponseCode.ok -> {
                            Log.d(
                                TAG,
                                "expected block ${response.expectedBlock}, window size ${response.windowSize}, block size ${response.blockSize}"
                            )
                            // The block size from the reply has to be stored before
                            // sendNextWindow, which frames each block with it.
                            setBlockSize(response.blockSize)
                            sendState(EDAssetTransferManagerState.transfering)
                            sendNextWindow(response.windowSize.toInt(), response.expectedBlock)
                        }

                        ResponseCode.missedBlock -> {
                            Log.d(TAG, "expected block is ${response.expectedBlock}")
                            sendState(EDAssetTransferManagerState.transfering)
                            // Stops the running window, waits one second so blocks already in
                            // flight can drain, then restarts from the block the device asked for.
                            stopCurrentWindow()
                            handler.postDelayed(
                                {
                                    Log.d(
                                        TAG,
                                        "resuming from expected block ${response.expectedBlock}"
                                    )
                                    sendNextWindow(response.windowSize.toInt(), response.expectedBlock)
                                }, 1000
                            )
                        }

                        // With an asset queue, the current asset is queued for retry and the next
                        // one is sent; when the queue runs out, a retry round starts. With no
                        // queue, the error is raised only if no retry round can start.
                        ResponseCode.crcFail -> {
                            this.assets?.let {
                                retryAssets.add(it[assetListIndex])
                                if (sendNextAsset(it, false)) sendNextRetryAsset()
                                return
                            }
                            if (!sendNextRetryAsset()) {
                                sendError("CRC fail")
                            }
                        }

                        // sendComplete is true only with no retries pending; when the list is
                        // exhausted, sendNextAsset returns true and a retry round or the CRC32
                        // check follows. A single send with no queue finishes through
                        // sendCompleteAssetTransfer.
                        ResponseCode.crcPass -> {
                            transferredAssetsCount += 1
                            this.assets?.let {
                                if (sendNextAsset(it, retryAssets.isEmpty(), true))
                                    sendNextRetryAsset()
                            } ?: sendCompleteAssetTransfer()
                        }

                        // An asset the device already has is skipped like a passed one, but it
                        // does not add to transferredAssetsCount.
                        ResponseCode.assetExists -> {
                            this.assets?.let {
                                if (sendNextAsset(it, retryAssets.isEmpty(), false))
                                    sendNextRetryAsset()
                                return
                            }
                            if (!sendNextRetryAsset()) {
                                sendError("asset already exists")
                            }
                        }

                        // Retried only while no assets are queued for retry. The retry sends
                        // Cancel after 50 ms and restarts the current asset 50 ms later. A single
                        // send with no queue ends in an error at that point.
                        ResponseCode.busy -> {
                            if (++busyCount < BUSY_COUNT_LIMIT && retryAssets.isEmpty()) {
                                handler.postDelayed({
                                    sendCancel()
                                    assets?.get(assetListIndex)?.let {
                                        handler.postDelayed({ startSend(it.name, it.data) }, COMMAND_PROCESS_DELAY)
                                    } ?: sendError("firmware is busy")
                                }, COMMAND_PROCESS_DELAY)
                            } else {
                                sendError("firmware is busy")
                            }
                        }

                        else -> sendError("unexpected response, length ${value.size}")
                    }
                }

                // While receiving, an info frame is only expected at the start, to announce size,
                // CRC16 and block size; every later frame has to be a block.
                Direction.receiving -> {
                    if (response is Response.Info) {
                        if (response.code.error) {
                            Log.e(TAG, "response ${response.code} ${byteArrayToHex(value)}")
                        } else {
                            Log.d(TAG, "response ${response.code} ${byteArrayToHex(value)}")
                        }
                        when (response.code) {
                            ResponseCode.ok -> {
                                setSizeOfIncomingFileTo(response.fileSize, response.crc.toUShort())
                                setBlockSize(response.blockSize)
                                // Blocks are numbered from 0 for each incoming file.
                                sequenceNumber = 0
                                Log.d(TAG, "** receiving file, crc is ${response.crc}, size is ${response.fileSize}")
                            }

                            else -> sendError("unexpected response, length ${value.size}")
                        }
                        return
                    }
                    if (response is Response.Block) {
                        // An out-of-order block is dropped and the device is asked to resend from
                        // the expected number, so data is always written in sequence.
                        if (response.sequence != sequenceNumber) {
                            sendMissedBlock(sequenceNumber)
                            Log.w(
                                TAG,
                                "** received unexpected block ${response.sequence}, expecting $sequenceNumber"
                            )
                        } else {
                            Log.d(TAG, "** received block ${response.sequence}")
                            processIncomingBlock(response.data)
                            ++sequenceNumber
                        }
                        return
                    }
                    sendError("unexpected response ** received ${value.size} bytes but expected either ${Response.Info.SIZE} or ${blockSize + 2u}")
                }

                else -> {
                    sendError("unexpected response ** received ${value.size} bytes but no direction is set")
                }
            }
        } else {
            // The cast holds because this branch is reached only for Info frames whose code has
            // ack set.
            Log.d(TAG, "response ACK for ${(response as Response.Info).code}")
        }
    }

    /**
     * Finishes a single-file send: with CRC32 checking enabled on the device, completion waits for
     * the asset CRC32 read.
     */
    private fun sendCompleteAssetTransfer() {
        if (device.shouldPerformCrc32Calculation) {
            checkCrc32ValuesAfterTransfer()
        } else {
            sendState(EDAssetTransferManagerState.complete)
        }
    }

    /**
     * Moves to the next asset and reports progress. Returns true and resets the index once the
     * list is exhausted, so the caller can start a retry round. With 5 assets, the index now 2 and
     * one retry queued, progress is (3 - 1) * 100 / 5 = 40. In a retry round with 5 original
     * assets, 2 being retried, index 1 and none failed, it is (5 - 2 + 1 - 0) * 100 / 5 = 80.
     */
    private fun sendNextAsset(
        assets: List<Asset>,
        sendComplete: Boolean,
        withDelay: Boolean = false
    ): Boolean {
        val numberOfAssets = assets.size
        ++assetListIndex
        if (assetListIndex < numberOfAssets) {
            if (isRetrying) {
                sendProgress((tempAssetsSize - numberOfAssets + assetListIndex - retryAssets.size) * 100 / tempAssetsSize)
            } else {
                sendProgress(((assetListIndex + 1) - retryAssets.size) * 100 / numberOfAssets)
            }
            startSend(assets[assetListIndex], withDelay)
        } else {
            assetListIndex = 0
            // Completes here only when no CRC32 check is due; otherwise the caller's
            // sendNextRetryAsset starts that check.
            if (sendComplete && !device.shouldPerformCrc32Calculation) {
                sendProgress(100)
                sendState(EDAssetTransferManagerState.complete)
            }
            return true
        }
        return false
    }

    /**
     * The first call outside a retry round saves the original list size and drops the list. If
     * failures are queued, they are copied into a new round and the retry list is emptied, so new
     * failures build the next round. Rounds repeat until one has no failures; then the CRC32 check
     * starts if enabled, and the method returns false.
     */
    private fun sendNextRetryAsset(): Boolean {
        if (!isRetrying && assets is List<Asset>) {
            tempAssetsSize = (assets as List<Asset>).size
            assets = null
        }
        if (retryAssets.isNotEmpty()) {
            val retryList = retryAssets.toMutableList()
            assets = retryList
            retryAssets.clear()
            assetListIndex = 0
            isRetrying = true
            receiveTimer.start()
            startSend(retryList[0].name, retryList[0].data)
            return true
        }
        if (device.shouldPerformCrc32Calculation)
            checkCrc32ValuesAfterTransfer()
        return false
    }

    /**
     * Writes at most the bytes still owed, so the zero padding of the last block never reaches the
     * file. The CRC runs over full blocks and only over the remaining bytes of the last one. With
     * fileLength 600 and blockSize 251, blocks 0 and 1 add 502 bytes, and block 2 adds 98, which
     * ends the file.
     */
    private fun processIncomingBlock(block: ByteArray) {
        receiveTimer.cancel()
        Log.v(TAG, byteArrayToHex(block))

        // Calculate the number of bytes remaining to be read
        val remainingBytes = fileLength - totalBytesRead

        // Write the block data to the file output stream
        fileOutputStream?.write(block, 0, minOf(block.size, remainingBytes))

        if (expectingFileListing) {
            // The whole block, padding included, goes into the listing buffer; writing past its 8
            // KiB capacity throws BufferOverflowException.
            fileListingBuffer?.put(block)
        }

        // Check if the remaining bytes is greater than the block size
        if (remainingBytes > blockSize.toInt()) {
            // Update the total bytes read
            totalBytesRead += blockSize.toInt()
            // Update the calculated CRC
            calculatedCRC = auscultationManager.calculateCRC16CCITT(block, blockSize.toInt(), calculatedCRC)
            receiveTimer.start()
            return
        }
        // If remaining bytes is not greater than block size
        // Update the total bytes read
        totalBytesRead += remainingBytes
        // Update the calculated CRC
        calculatedCRC = auscultationManager.calculateCRC16CCITT(block, remainingBytes, calculatedCRC)
        // On a mismatch this text, such as "1234 != 5678", becomes the error message.
        val crcStatus = if (calculatedCRC == expectedCRC) "passed" else "$calculatedCRC != $expectedCRC"
        Log.d(TAG, "asset transfer ** received file, $sequenceNumber blocks, CRC check $crcStatus")
        // The crcPass acknowledgement goes to the device before the local CRC comparison.
        sendComplete()
        if (calculatedCRC == expectedCRC) {
            fileOutputStream?.let { outputStream ->
                Log.d(TAG, "flushing fileOutputStream - expecting file listing $expectingFileListing")
                outputStream.flush()
                if (expectingFileListing) {
                    fileListing = FileListing.parse(outputStream.buffer)
                }
                outputStream.close()
                fileOutputStream = null
            } ?: fileListingBuffer?.let { buffer ->
                Log.d(TAG, "using file listing buffer - expecting file listing $expectingFileListing")
                if (expectingFileListing) {
                    // array() returns the whole 8 KiB backing array, so the parser also gets the
                    // unused zero tail after the listing.
                    val byteArray = buffer.array()
                    fileListing = FileListing.parse(byteArray)
                }
            }

            // A listing reports completeAssetListing after a 50 ms delay; a plain file read
            // reports the same state immediately.
            if (expectingFileListing) {
                handler.postDelayed({
                    sendState(EDAssetTransferManagerState.completeAssetListing)
                }, COMMAND_PROCESS_DELAY)
                expectingFileListing = false
            } else {
                sendState(EDAssetTransferManagerState.completeAssetListing)
            }
        } else {
            sendError(crcStatus)
        }
    }

    private fun setBlockSize(size: UInt) {
        blockSize = size
    }

    /**
     * Only stops later iterations of the window loop; blocks already written stay sent.
     */
    fun stopCurrentWindow() {
        keepGoing = false
    }

    /**
     * Validates the size and throws if it exceeds the limit. Returns false without a peripheral,
     * and otherwise returns true once the Write command is scheduled, before anything is sent. A
     * single send (no queue, no retries) waits 501 ms after requesting HIGH priority; sends within
     * an asset list start with no wait. characteristicFound and the sending direction are set only
     * at the start of a single send or a list.
     */
    fun startSend(name: String, data: ByteArray, startUI: Boolean = false): Boolean {
        validateAssetToSend(name, data)
        val peripheral: BluetoothPeripheral = device.peripheral ?: return false.also { Log.e(TAG, "startSend with null peripheral") }
        file = null
        fileName = name
        // A single send with no queue and no retries gets 501 ms; any send inside a list or retry
        // round gets 0.
        var transDelay = if (assets == null && retryAssets.isEmpty()) AVG_REQUEST_CONNECTION_PRIORITY_DURATION + 1 else 0L
        if (REQUEST_CONNECTION_PRIORITY && transDelay != 0L)
            peripheral.requestConnectionPriority(ConnectionPriority.HIGH)
        fileDataInputStream?.close()
        fileDataInputStream = null
        if ((assets == null || startUI) && retryAssets.isEmpty() && !isRetrying) {
            sendState(EDAssetTransferManagerState.characteristicFound)
            directionTransferring = Direction.sending
        }
        if (assets != null) {
            Log.d(TAG, "sending asset ${assets!![assetListIndex].name} size ${data.size}")
        } else if (retryAssets.isNotEmpty()) {
            Log.d(TAG, "retrying asset ${retryAssets[assetListIndex].name} size ${data.size}")
        }
        // When a list starts, StartUI and the Write command are both posted 50 ms out; the handler
        // runs them in posting order, so StartUI goes out first.
        val preTransDelay = if (startUI) COMMAND_PROCESS_DELAY else 0L
        if (startUI && !isRetrying) {
            handler.postDelayed({ this.startUI() }, preTransDelay)
        }
        transDelay += preTransDelay
        handler.postDelayed({
            totalBytesRead = 0
            sequenceNumber = 0
            fileLength = data.size
            fileDataInputStream = ByteArrayInputStream(data)
            totalBlocks = 0
            var bytesReadTotal = 0
            var keepReading = true
            // Counts blocks by reading the whole stream once; 600 bytes with 251-byte blocks reads
            // 251, 251 and 98, giving 3 blocks. Empty data reads -1 at once and counts 1.
            fileDataInputStream?.let { inputStream ->
                while (keepReading) {
                    val buffer = ByteArray(blockSize.toInt())
                    val bytesRead = inputStream.read(buffer)
                    totalBlocks += 1
                    if (bytesRead <= 0) keepReading = false
                    else {
                        bytesReadTotal += bytesRead
                        if (bytesReadTotal == fileLength) {
                            keepReading = false
                            // reset returns to position 0, since no mark was set; sendNextWindow
                            // resets and skips again for each window anyway.
                            inputStream.reset()
                        }
                    }
                }
                Log.d(TAG, "Total blocks: $totalBlocks")
                val value = Command.Write(name, data, auscultationManager).data
                Log.v(TAG, byteArrayToHex(value))
                writeCommandNoResponse(characteristic, value)
            }
        }, transDelay)
        return true
    }

    /**
     * Cuts the name to 13 characters and loads the whole file into memory before sending.
     */
    fun startSend(file: File): Boolean {
        val fileName = if (file.name.length > Command.FILE_NAME_LIMIT) file.name.substring(0, Command.FILE_NAME_LIMIT) else file.name
        return startSend(fileName, file.readBytes())
    }

    /**
     * Every asset is validated before any state changes, so an oversized asset throws without
     * touching a running transfer. An empty list returns false. Counters and progress are reset,
     * then the first asset is sent with StartUI.
     */
    fun startSend(assets: List<Asset>): Boolean {
        if (assets.isEmpty()) {
            return false.also { Log.e(TAG, "startSend with empty assets") }
        }
        assets.forEach { validateAssetToSend(it.name, it.data) }
        device.peripheral ?: return false.also { Log.e(TAG, "startSend with null peripheral") }
        retryAssets.clear()
        this.assets = assets
        assetListIndex = 0
        peripheral?.requestConnectionPriority(ConnectionPriority.HIGH)
        busyCount = 0
        transferredAssetsCount = 0
        progressPeak = 0
        sendProgress(0)

        return startSend(assets[0].name, assets[0].data, true)
    }

    /**
     * When withDelay is true, the send is posted to the main handler instead of running on the
     * current call stack.
     */
    fun startSend(asset: Asset, withDelay: Boolean) {
        if (withDelay) {
            handler.postDelayed(
                { startSend(asset.name, asset.data) },
                ASSET_LIST_MINIMUM_DELAY
            )
        } else startSend(asset.name, asset.data)
    }

    /**
     * Throws a plain Exception for data over 32 MiB.
     */
    private fun validateAssetToSend(name: String, data: ByteArray) {
        val dataLen = data.size
        if (dataLen > Command.FILE_LENGTH_LIMIT)
            throw Exception("What are you expecting with ${name}? ${dataLen} bytes is too big!")
    }

    /**
     * Opens the output file at once, which truncates an existing file, then after 501 ms switches
     * to receiving and sends a Read carrying the local file's name. With a null file, nothing is
     * written to disk, but the data is still CRC-checked.
     */
    fun startReceive(file: File? = null): Boolean {
        val peripheral = device.peripheral ?: return false
        if (file != null) {
            fileOutputStream = OpenBufferedOutputStream(FileOutputStream(file))
        }
        this.file = file
        peripheral.requestConnectionPriority(ConnectionPriority.HIGH)
        handler.postDelayed({
            sendState(EDAssetTransferManagerState.characteristicFound)
            directionTransferring = Direction.receiving
            totalBytesRead = 0
            sequenceNumber = 0
            val value = Command.Read(file).data
            Log.v(TAG, byteArrayToHex(value))
            writeCommandNoResponse(characteristic, value)
            receiveTimer.start()
        }, AVG_REQUEST_CONNECTION_PRIORITY_DURATION + 1)
        return true
    }

    /**
     * Listing data goes to the given file or, without one, to a fresh 8 KiB buffer. The command is
     * sent after the same 501 ms priority wait, with expectingFileListing set first so every block
     * gets captured.
     */
    fun startListFiles(file: File? = null): Boolean {
        val peripheral = device.peripheral ?: return false
        if (file != null) {
            fileOutputStream = OpenBufferedOutputStream(FileOutputStream(file))
        }
        this.file = file
        if (fileOutputStream == null) {
            fileListingBuffer = ByteBuffer.allocate(8 * 1024)
        }
        peripheral.requestConnectionPriority(ConnectionPriority.HIGH)
        handler.postDelayed({
            sendState(EDAssetTransferManagerState.characteristicFound)
            directionTransferring = Direction.receiving
            totalBytesRead = 0
            sequenceNumber = 0
            expectingFileListing = true
            val value = Command.List().data
            Log.v(TAG, byteArrayToHex(value))
            writeCommandNoResponse(characteristic, value)
            receiveTimer.start()
        }, AVG_REQUEST_CONNECTION_PRIORITY_DURATION + 1)
        return true
    }

    /**
     * Clears the calculation flag so errors are reported again, then after 501 ms writes the
     * one-byte debug command with response. If the device has no debug characteristic, nothing is
     * written but the receive timer still starts. processDebugResponse calls this method again to
     * poll.
     */
    fun startGetDebugLog(): Boolean {
        val peripheral: BluetoothPeripheral = device.peripheral ?: return false
        isCalculatingCrc32 = false
        peripheral.requestConnectionPriority(ConnectionPriority.HIGH)
        handler.postDelayed({
            sendState(EDAssetTransferManagerState.characteristicFound)
            totalBytesRead = 0
            sequenceNumber = 0
            val value = Command.GetDebugAssetsCrc32().data
            device.debugDataCharacteristic?.let { writeCommandWithResponse(it, value) }
            receiveTimer.start()
        }, AVG_REQUEST_CONNECTION_PRIORITY_DURATION + 1)
        return true
    }

    /**
     * Writes immediately, with no peripheral check or delay; errors stay silenced until the next
     * startGetDebugLog.
     */
    fun startCrcCalculation() {
        isCalculatingCrc32 = true
        val value = Command.CalculateAssetsCrc().data
        writeCommandNoResponse(characteristic, value)
    }

    /**
     * Returns false only when the device has no peripheral; the command is written with no delay.
     */
    private fun startUI(): Boolean {
        device.peripheral ?: return false
        val value = Command.StartUI().data
        Log.v(TAG, byteArrayToHex(value))
        writeCommandNoResponse(characteristic, value)
        return true
    }

    /**
     * Tags the write as STOP_UI so a failed write does not make sendError call stopUI again.
     */
    internal fun stopUI(): Boolean {
        device.peripheral ?: return false
        val value = Command.StopUI().data
        Log.v(TAG, byteArrayToHex(value))
        writeCommandNoResponse(characteristic, value, WriteCommandSource.STOP_UI)
        return true
    }

    /**
     * cleanup runs first because it clears every pending handler message; the completion callback
     * is posted after it, so it survives and runs 501 ms later.
     */
    fun cancel(completed: () -> Unit) {
        cleanup()
        sendState(EDAssetTransferManagerState.cancelled)
        device.peripheral?.requestConnectionPriority(ConnectionPriority.BALANCED)
        sendCancel()
        handler.postDelayed({ completed() }, AVG_REQUEST_CONNECTION_PRIORITY_DURATION + 1)
    }

    private fun sendCancel() {
        val value = Command.Cancel().data
        Log.v(TAG, byteArrayToHex(value))
        writeCommandNoResponse(characteristic, value)
    }

    /**
     * A negative blockIndex keeps the current sequence number. Progress is bytes already sent over
     * fileLength; an empty file makes fileLength 0, and that division throws ArithmeticException.
     * In a list it is scaled into the current asset's share: 4 assets, index 1, at 50% gives 50 /
     * 4 + 1 * 100 / 4 = 37. In a retry round with a peak of 80, 50% maps to 80 + 50 * 20 / 100 =
     * 90.
     */
    fun sendNextWindow(windowSizeIn: Int, blockIndex: Short) {
        windowSize = windowSizeIn
        if (blockIndex >= 0)
            sequenceNumber = blockIndex
        totalBytesRead = sequenceNumber * blockSize.toInt()
        var progress = totalBytesRead * 100 / fileLength
        val assetsTotal = assets?.size?.takeIf { it > 0 } ?: retryAssets.size
        if (assets != null) progress = progress / assetsTotal + assetListIndex * 100 / assetsTotal
        if (isRetrying) {
            progress = progressPeak + (progress * (100 - progressPeak) / 100)
            sendProgress(progress)
        } else {
            sendProgress(progress)
        }
        fileDataInputStream?.let { inputStream ->
            keepGoing = true
            inputStream.reset()
            // Rewinds to the start and jumps to the first byte of the requested block, so a resend
            // after missedBlock reads the right data.
            inputStream.skip(totalBytesRead.toLong())
            var windowCounter = 0
                // The loop runs on the main dispatcher; delay(1) yields between blocks, which lets
                // a missedBlock reply or cleanup clear keepGoing mid-window.
                CoroutineScope(Dispatchers.Main).launch {
                    while (keepGoing && windowCounter < windowSize) {
                        // A fresh zeroed buffer each time pads the last short block, so every
                        // frame is exactly blockSize + 2 bytes.
                        val buffer = ByteArray(blockSize.toInt())
                        val bytesRead = inputStream.read(buffer)
                        if (bytesRead <= 0) keepGoing = false
                        else {
                            totalBytesRead += bytesRead
                            val value = ByteBuffer.allocate((blockSize + 2u).toInt()).order(ByteOrder.LITTLE_ENDIAN)
                                    .putShort(sequenceNumber)
                                    .put(buffer)
                                    .array()
                            Log.v(TAG, "Transfer Seq: $sequenceNumber, ${byteArrayToHex(value)}")
                            writeCommandNoResponse(characteristic, value)
                            ++windowCounter
                            ++sequenceNumber
                            delay(1) //pause/delay for a millisecond
                        }
                    }
                }
        }
    }

    /**
     * Builds an 11-byte frame in the info layout, with the missedBlock code and the block to
     * resend from. blockSize.toByte keeps the low 8 bits, so 251 goes out as 0xFB.
     */
    fun sendMissedBlock(blockIndex: Short) {
        val value = ByteBuffer.allocate(Response.Info.SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put(ResponseCode.missedBlock.value.toByte())
            .put(windowSize.toByte())
            .put(blockSize.toByte())
            .putShort(blockIndex)
            .putShort(0)
            .putInt(0)
            .array()
        writeCommandNoResponse(characteristic, value)
        device.peripheral?.clearCommands()
        receiveTimer.start()
    }

    /**
     * Acknowledges a finished incoming file with a crcPass frame whose index, CRC and size fields
     * are zero.
     */
    private fun sendComplete() {
        val value = ByteBuffer.allocate(Response.Info.SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put(ResponseCode.crcPass.value.toByte())
            .put(windowSize.toByte())
            .put(blockSize.toByte())
            .putShort(0)
            .putShort(0)
            .putInt(0)
            .array()
        writeCommandNoResponse(characteristic, value)
    }

    /**
     * Side effects run before the status update: completeAssetListing clears the direction, error
     * stops the UI, and complete runs cleanup. The current percentage and error are carried into
     * the new status, and complete clears the status 5 ms later.
     */
    private fun sendState(newState: EDAssetTransferManagerState) {
        when (newState) {
            EDAssetTransferManagerState.completeAssetListing -> directionTransferring = Direction.none
            EDAssetTransferManagerState.error -> stopUI()
            EDAssetTransferManagerState.complete -> {
                cleanup()
            }
            else -> {}
        }
        val currentStatus = device.assetTransferStatus
        if (currentStatus != null) {
            device.updateAssetTransferStatus(peripheral, EDAssetTransferManagerStatus(newState, currentStatus.percentage, currentStatus.error))
        } else {
            device.updateAssetTransferStatus(peripheral, EDAssetTransferManagerStatus(newState, 0))
        }
        if (newState == EDAssetTransferManagerState.complete) {
            clearAssetTransferStatus()
        }
    }

    /**
     * Ends any retry round and marks the check as after-transfer, so the valid reply goes to
     * onCrc32CalculatedAfterTransfer; the result is read after 10 s.
     */
    private fun checkCrc32ValuesAfterTransfer() {
        isRetrying = false
        isCrc32BeingCheckedAfterTransfer = true
        startCrcCalculation()
        handler.postDelayed({ startGetDebugLog() }, CRC_CALCULATION_DELAY_TO_READ)
    }

    /**
     * Does nothing while a CRC32 calculation is running. Otherwise cleanup runs without StopUI,
     * the error status is published, and StopUI is sent only if the failing write was not StopUI
     * itself. clearAssetTransferStatus is posted after cleanup has emptied the handler, so it
     * still runs.
     */
    private fun sendError(errorMessage: String, source: WriteCommandSource = WriteCommandSource.ANY) {
        if (isCalculatingCrc32) return
        Log.e(TAG, errorMessage)
        cleanup(shouldStopUI = false)
        val currentStatus = device.assetTransferStatus
        device.updateAssetTransferStatus(peripheral,
            EDAssetTransferManagerStatus(
                EDAssetTransferManagerState.error,
                currentStatus?.percentage,
                errorMessage
            )
        )
        if (source != WriteCommandSource.STOP_UI) {
            stopUI()
        }
        clearAssetTransferStatus()
    }

    /**
     * Posted 5 ms out so listeners first see the final state before the status is cleared.
     */
    private fun clearAssetTransferStatus() {
        handler.postDelayed({
            device.updateAssetTransferStatus()
        }, 5)
    }

    /**
     * Keeps the current state and error and changes only the percentage; progressPeak only ever
     * rises.
     */
    private fun sendProgress(percent: Int) {
        Log.d(TAG, "percent complete: $percent")
        if (percent > progressPeak) {
            progressPeak = percent
        }
        val currentStatus = device.assetTransferStatus
        if (currentStatus == null) {
            device.updateAssetTransferStatus(peripheral, EDAssetTransferManagerStatus(EDAssetTransferManagerState.notStarted, percent))
        } else {
            device.updateAssetTransferStatus(peripheral, EDAssetTransferManagerStatus(currentStatus.state, percent, currentStatus.error))
        }
    }

    private fun cancelConnectionTimer() {
        connectionTimer?.cancel()
    }

    /**
     * Clearing the handler drops every pending step, such as delayed window resumes, busy restarts
     * and CRC32 polls, so none fire after a cancel or an error. It also releases the shared write
     * semaphore.
     */
    private fun cleanup(shouldStopUI: Boolean = true) {
        if (shouldStopUI) stopUI()
        keepGoing = false
        expectingFileListing = false
        fileDataInputStream?.close()
        fileOutputStream?.close()
        fileDataInputStream = null
        fileOutputStream = null
        fileListingBuffer = null
        assets = null
        retryAssets.clear()
        isRetrying = false
        assetListIndex = 0
        busyCount = 0
        directionTransferring = Direction.none
        totalBytesRead = 0
        crc32CheckRetryCount = 0
        cancelConnectionTimer()
        handler.removeCallbacksAndMessages(null)
        Log.v(TAG, "Release semaphore (cleanup)")
        writeSemaphore.release()
    }

    enum class WriteCommandSource {
        ANY, STOP_UI
    }

    /**
     * Splits the frame into chunks and writes each one under the shared semaphore. A 253-byte
     * block frame with 244-byte chunks goes out as 244 and 9 bytes; an empty value still sends one
     * empty chunk. A chunk that keeps failing triggers sendError, but the loop goes on with the
     * remaining chunks.
     */
    private fun writeCommandNoResponse(characteristic: BluetoothGattCharacteristic, value: ByteArray, source: WriteCommandSource = WriteCommandSource.ANY) {
        val serviceUUID = characteristic.service.uuid.toString()
        val characteristicUUID = characteristic.uuid.toString()
        val chunkSize = maxOf(MTU_DEFAULT, device.mtu - MTU_NUM_BYTES_TO_SUBTRACT)
        var bytesLeftToSend = value.size
        var offset = 0

        do {
            try {
                writeSemaphore.acquire()
                Log.v(TAG, "Acquired semaphore")
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            val chunk = if (bytesLeftToSend >= chunkSize) {
                val buffer = ByteArray(chunkSize)
                System.arraycopy(value, offset, buffer, 0, chunkSize)
                offset += chunkSize
                bytesLeftToSend -= chunkSize
                buffer
            } else {
                val buffer = ByteArray(bytesLeftToSend)
                System.arraycopy(value, offset, buffer, 0, bytesLeftToSend)
                bytesLeftToSend = 0
                buffer
            }

            // The post-decrement check allows 20 more tries after the first, so up to 21 writes
            // 100 ms apart. The sleep blocks the calling thread, which is the main thread for
            // handler and coroutine callers.
            var connectionAttempts = 20
            var status: Boolean
            do {
                status = device.peripheral?.writeCharacteristic(characteristic, chunk, WriteType.WITHOUT_RESPONSE) == true
                if (!status) {
                    Log.v(TAG, "writeCharacteristic() status: False")
                    try {
                        Thread.sleep(100, 0)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            } while (!status && connectionAttempts-- > 0)

            if (status) {
                Log.v(TAG, ", [$serviceUUID|$characteristicUUID] noresp write req sent with value , [ ${byteArrayToHex(chunk)} ]")
            } else {
                sendError("writeCommandNoResponse failed!", source)
            }
            Log.v(TAG, "Release semaphore")
            writeSemaphore.release()
        } while (bytesLeftToSend > 0)
    }

    /**
     * Sends the whole value in one write with response, without chunking or the semaphore, and
     * makes up to 21 attempts like the no-response path.
     */
    private fun writeCommandWithResponse(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val serviceUUID = characteristic.service.uuid.toString()
        val characteristicUUID = characteristic.uuid.toString()
        val stringData = byteArrayToHex(value)
        var status: Boolean
        var retries = 20
        do {
            status = device.peripheral?.writeCharacteristic(characteristic, value, WriteType.WITH_RESPONSE) == true
            if (!status) {
                Log.v(TAG, "writeCharacteristic() status: False")
                try {
                    Thread.sleep(100, 0)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        } while (!status && retries-- > 0)
        if (status) Log.v(
            TAG,
            ", [" + serviceUUID + "|" + characteristicUUID + "] resp write sent with value , [ " + stringData + " ]"
        ) else sendError("writeCommand failed!")
    }
}
