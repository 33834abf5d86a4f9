/*
 * Streams one recording session from a BLE device into cached WAV files and reports the finished
 * result through a StateFlow. The constructor resolves the files and opens one output stream per
 * channel: filtered and raw audio, a BLE dump, and ECG leads depending on the device type.
 * writeBytes is then called repeatedly with new chunks, appending to every open stream and
 * collecting gain values in bounded queues. When the raw audio file reaches the size derived from
 * recordingTime, finishProcess patches each WAV header with its final length and closes the
 * streams, and a RecordData holding all files and gains is emitted. An IOException while opening
 * files or writing filtered audio is emitted instead as a RecordData carrying that exception.
 */
package com.dorsazo.library

import android.content.Context
import com.dorsazo.library.models.RecordData
import com.dorsazo.library.utils.WavFileOutputStream
import com.dorsazo.library.utils.EDWavFileInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.apache.commons.collections4.queue.CircularFifoQueue

/**
 * recordingTime is divided by 1000 before use, so 10000 gives a 10-second limit. The default 0
 * still leaves a two-second allowance of 16044 bytes with the 44-byte header.
 */
class EDRecordStreamManager(private val context: Context,
                            private val deviceType: EDBLEDeviceType,
                            recordingTime: Float = 0F,
) {

    /**
     * Streams are opened in prepareRecordStream and closed together in closeStream. A null stream
     * means that channel is not recorded, and the safe calls in writeBytes skip it.
     */
    private var audioFileOutputStream: FileOutputStream? = null
    private var ecgFileOutputStream: FileOutputStream? = null
    private var ecgLead2FileOutputStream: FileOutputStream? = null
    private var ecgLead3FileOutputStream: FileOutputStream? = null
    private var rawAudioFileOutputStream: FileOutputStream? = null
    private var rawEcgFileOutputStream: FileOutputStream? = null
    private var rawEcgLead2FileOutputStream: FileOutputStream? = null
    private var rawEcgLead3FileOutputStream: FileOutputStream? = null
    private var upsampledAudioFileOutputStream: FileOutputStream? = null
    private var bleSaveDataFileOutputStream: FileOutputStream? = null

    /**
     * Starts as null; after that, setRecordData only emits non-null values, which are either a
     * finished recording or an error.
     */
    private val _recordDataFlow = MutableStateFlow<RecordData?>(null)
    val recordDataFlow = _recordDataFlow.asStateFlow()
    val recordData: RecordData? get() = _recordDataFlow.value
    /**
     * Throws IllegalStateException when given null. The Boolean returned by tryEmit is always true
     * for a MutableStateFlow, and callers ignore it.
     */
    private fun setRecordData(value: RecordData?) = _recordDataFlow.tryEmit(value ?: throw IllegalStateException())

    /**
     * isPaused only drops incoming data in writeBytes. isStopped is set by finishProcess or by a
     * failed filtered-audio write, and it makes both writeBytes and finishProcess return early, so
     * a session finishes only once.
     */
    private var isPaused = false
    private var isStopped = false

    /**
     * Byte length of the raw audio file at which writeBytes ends the recording.
     */
    private val maxRecordSize: Float
    /**
     * These are bounded gain histories. When a queue is full, CircularFifoQueue drops its oldest
     * entry on add, so only the latest bufferLength gains are reported.
     */
    private val unfilteredAudioGains: CircularFifoQueue<Double>
    private val filteredAudioGains: CircularFifoQueue<Double>
    /**
     * These files are resolved in prepareRecordStream. The ECG files stay null on devices without
     * ECG, and finishProcess sets the BLE file to null when it is empty. They are readable from
     * outside but set only inside this class.
     */
    var tempAudioRecordingFile: File? = null
        private set
    var tempECGRecordingFile: File? = null
        private set
    var tempECGLead2RecordingFile: File? = null
        private set
    var tempECGLead3RecordingFile: File? = null
        private set
    var rawAudioRecordingFile: File? = null
        private set
    var rawEcgRecordingFile: File? = null
        private set
    var rawEcgLead2RecordingFile: File? = null
        private set
    var rawEcgLead3RecordingFile: File? = null
        private set
    var upsampledAudioRecordingFile: File? = null
        private set
    var tempBleSaveDataFile: File? = null
        private set

    init {
        // Example: recordingTime 10000 gives 10 s, so maxRecordSize = 44 + (10 + 2) * 8000 =
        // 96044.
        maxRecordSize = calculateMaxRecordingBytes(recordingTime / 1000)
        // Allows eight gain slots per second plus two seconds, truncated. For example, 10 s gives
        // 96, and 2.5 s gives (2.5 + 2) * 8 = 36.
        val bufferLength = (((recordingTime /1000) + 2) * 8).toInt()
        unfilteredAudioGains = CircularFifoQueue(bufferLength)
        filteredAudioGains = CircularFifoQueue(bufferLength)

        // A failure to open a file does not throw from the constructor. The error is emitted
        // through recordDataFlow, and any streams already opened are closed.
        try {
            prepareRecordStream()
        } catch (e: IOException) {
            setRecordData(RecordData(exception = e))
            closeStream()
        }
    }


    /**
     * Paused data is dropped, not buffered. The files keep what was written before the pause, and
     * resume simply lets later writes through.
     */
    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    /**
     * Patches the headers and closes the files but emits no RecordData. A call after the recording
     * has already finished does nothing.
     */
    fun stop() {
        finishProcess()
    }

    /**
     * Resets isStopped. Then, for each channel, it closes any earlier stream, resolves the cached
     * file through EDFileHelper, and opens a stream only when a file came back. Filtered and raw
     * files use WavFileOutputStream. The BLE dump uses a plain FileOutputStream and gets no header
     * rewrite in finishProcess.
     */
    @Throws(IOException::class)
    private fun prepareRecordStream() {
        isStopped = false

        audioFileOutputStream?.close()
        tempAudioRecordingFile = EDFileHelper.getCachedRecordingFile(context,
            isFiltered = true,
            recordingType = EDFileHelper.RecordingType.Audio,
            recordingKind = EDFileHelper.RecordingKind.filtered)
        // When EDFileHelper returns no file, this stream stays null and the channel is not
        // recorded; no error is raised.
        if (tempAudioRecordingFile != null) {
            audioFileOutputStream = WavFileOutputStream(tempAudioRecordingFile!!)
        }

        rawAudioFileOutputStream?.close()
        rawAudioRecordingFile = EDFileHelper.getCachedRecordingFile(context,
            isFiltered = true,
            recordingType = EDFileHelper.RecordingType.Audio,
            recordingKind = EDFileHelper.RecordingKind.unfiltered)
        if (rawAudioRecordingFile != null) {
            rawAudioFileOutputStream = WavFileOutputStream(rawAudioRecordingFile!!)
        }

        bleSaveDataFileOutputStream?.close()
        tempBleSaveDataFile = EDFileHelper.getCachedRecordingFile(context,
            isFiltered = true,
            recordingType = EDFileHelper.RecordingType.BLE,
            recordingKind = EDFileHelper.RecordingKind.unfiltered)
        if (tempBleSaveDataFile != null) {
            bleSaveDataFileOutputStream = FileOutputStream(tempBleSaveDataFile!!)
        }

        // Only these four device types record ECG. DUO_3 also records leads 2 and 3, both filtered
        // and raw.
        if (deviceType == EDBLEDeviceType.DUO
            || deviceType == EDBLEDeviceType.DUO2
            || deviceType == EDBLEDeviceType.DUO_1_5
            || deviceType == EDBLEDeviceType.DUO_3) {

            ecgFileOutputStream?.close()
            tempECGRecordingFile = EDFileHelper.getCachedRecordingFile(context,
                isFiltered = true,
                recordingType = EDFileHelper.RecordingType.ECG,
                recordingKind = EDFileHelper.RecordingKind.filtered)
            if (tempECGRecordingFile != null) {
                ecgFileOutputStream = WavFileOutputStream(tempECGRecordingFile!!)
            }

            if (deviceType == EDBLEDeviceType.DUO_3) {
                ecgLead2FileOutputStream?.close()
                ecgLead3FileOutputStream?.close()
                tempECGLead2RecordingFile = EDFileHelper.getCachedRecordingFile(context,
                    isFiltered = true,
                    recordingType = EDFileHelper.RecordingType.ECG_Lead2,
                    recordingKind = EDFileHelper.RecordingKind.filtered)
                tempECGLead3RecordingFile = EDFileHelper.getCachedRecordingFile(context,
                    isFiltered = true,
                    recordingType = EDFileHelper.RecordingType.ECG_Lead3,
                    recordingKind = EDFileHelper.RecordingKind.filtered)
                if (tempECGLead2RecordingFile != null) {
                    ecgLead2FileOutputStream = WavFileOutputStream(tempECGLead2RecordingFile!!)
                }
                if (tempECGLead3RecordingFile != null) {
                    ecgLead3FileOutputStream = WavFileOutputStream(tempECGLead3RecordingFile!!)
                }
            }

            rawEcgFileOutputStream?.close()
            rawEcgRecordingFile = EDFileHelper.getCachedRecordingFile(context,
                isFiltered = true,
                recordingType = EDFileHelper.RecordingType.ECG,
                recordingKind = EDFileHelper.RecordingKind.unfiltered)
            if (rawEcgRecordingFile != null) {
                rawEcgFileOutputStream = WavFileOutputStream(rawEcgRecordingFile!!)
            }

            if (deviceType == EDBLEDeviceType.DUO_3) {
                rawEcgLead2FileOutputStream?.close()
                rawEcgLead3FileOutputStream?.close()
                rawEcgLead2RecordingFile = EDFileHelper.getCachedRecordingFile(context,
                    isFiltered = true,
                    recordingType = EDFileHelper.RecordingType.ECG_Lead2,
                    recordingKind = EDFileHelper.RecordingKind.unfiltered)
                rawEcgLead3RecordingFile = EDFileHelper.getCachedRecordingFile(context,
                    isFiltered = true,
                    recordingType = EDFileHelper.RecordingType.ECG_Lead3,
                    recordingKind = EDFileHelper.RecordingKind.unfiltered)
                if (rawEcgLead2RecordingFile != null) {
                    rawEcgLead2FileOutputStream = WavFileOutputStream(rawEcgLead2RecordingFile!!)
                }
                if (rawEcgLead3RecordingFile != null) {
                    rawEcgLead3FileOutputStream = WavFileOutputStream(rawEcgLead3RecordingFile!!)
                }
            }
        } else {
            // On other devices, the ECG paths are resolved only so that any existing files at
            // those paths can be deleted. The references are then cleared, leaving every ECG file
            // and stream null.
            tempECGRecordingFile = EDFileHelper.getCachedRecordingFile(context,
                isFiltered = true,
                recordingType = EDFileHelper.RecordingType.ECG,
                recordingKind = EDFileHelper.RecordingKind.filtered)
            tempECGLead2RecordingFile = EDFileHelper.getCachedRecordingFile(context, isFiltered = true, recordingType = EDFileHelper.RecordingType.ECG_Lead2, recordingKind = EDFileHelper.RecordingKind.filtered)
            tempECGLead3RecordingFile = EDFileHelper.getCachedRecordingFile(context, isFiltered = true, recordingType = EDFileHelper.RecordingType.ECG_Lead3, recordingKind = EDFileHelper.RecordingKind.filtered)

            EDFileHelper.removeIfExists(tempECGRecordingFile)
            EDFileHelper.removeIfExists(tempECGLead2RecordingFile)
            EDFileHelper.removeIfExists(tempECGLead3RecordingFile)

            tempECGRecordingFile = null
            tempECGLead2RecordingFile = null
            tempECGLead3RecordingFile = null

            rawEcgRecordingFile = EDFileHelper.getCachedRecordingFile(context,
                isFiltered = true,
                recordingType = EDFileHelper.RecordingType.ECG,
                recordingKind = EDFileHelper.RecordingKind.unfiltered)
            rawEcgLead2RecordingFile = EDFileHelper.getCachedRecordingFile(context, isFiltered = true, recordingType = EDFileHelper.RecordingType.ECG_Lead2, recordingKind = EDFileHelper.RecordingKind.unfiltered)
            rawEcgLead3RecordingFile = EDFileHelper.getCachedRecordingFile(context, isFiltered = true, recordingType = EDFileHelper.RecordingType.ECG_Lead3, recordingKind = EDFileHelper.RecordingKind.unfiltered)

            EDFileHelper.removeIfExists(rawEcgRecordingFile)
            EDFileHelper.removeIfExists(rawEcgLead2RecordingFile)
            EDFileHelper.removeIfExists(rawEcgLead3RecordingFile)

            rawEcgRecordingFile = null
            rawEcgLead2RecordingFile = null
            rawEcgLead3RecordingFile = null
        }
    }

    /**
     * Appends each channel's chunk in a fixed order, records the gains, and then checks whether
     * the raw audio file has reached maxRecordSize. Only an IOException on filtered audio stops
     * the recording. Any other failure drops just that channel's chunk for this call and continues
     * with the next channel.
     */
    fun writeBytes(audioBytesFiltered: ByteArray?,
                   ecgBytesFiltered: ByteArray?,
                   ecgLead2BytesFiltered: ByteArray?,
                   ecgLead3BytesFiltered: ByteArray?,
                   audioBytesRaw: ByteArray?,
                   ecgBytesRaw: ByteArray?,
                   ecgLead2BytesRaw: ByteArray?,
                   ecgLead3BytesRaw: ByteArray?,
                   upsampledAudioBytes: ByteArray?,
                   unfilteredAudioBuffer: CircularFifoQueue<*>?,
                   unfilteredECGBuffer: CircularFifoQueue<*>?,
                   unfilteredECGLead2Buffer: CircularFifoQueue<*>?,
                   unfilteredECGLead3Buffer: CircularFifoQueue<*>?,
                   bleSaveData: ByteArray?,
                   unfilteredAudioGainsBuffer: List<Double>?,
                   filteredAudioGainsBuffer: List<Double>?,
                   audioGainsUnfiltered: List<Double>?,
                   audioGainsFiltered: List<Double>?) {
        // Returns at once after pause(), stop(), a completed recording, or a filtered-audio
        // IOException.
        if (isPaused || isStopped) return

        // Each stream gets its own catch, so one failing write leaves the others untouched. An
        // IOException on the filtered audio stream ends the recording with that error; other
        // errors are swallowed.
        try {
            audioFileOutputStream?.write(audioBytesFiltered)
        } catch (e: IOException) {
            isStopped = true
            closeStream()
            setRecordData(RecordData(exception = e))
            return
        } catch (ignored: Exception) {
        }

        // BLE bytes are written as they come, with no header and no size check.
        if (bleSaveData != null) {
            try {
                bleSaveDataFileOutputStream?.write(bleSaveData)
            } catch (ignored: Exception) {
            }
        }

        // A raw file holding only its 44-byte WAV header gets the buffered samples first
        try {
            if ((rawAudioRecordingFile?.length() ?: 0L) == EDWavFileInfo.HEADER_SIZE.toLong()) {
                if (unfilteredAudioBuffer != null) {
                    // Copies the queue index by index into a byte array. Every element must be a
                    // Byte; any other element type throws ClassCastException, and the catch then
                    // also drops this call's audioBytesRaw.
                    val byteArray = ByteArray(unfilteredAudioBuffer.size)
                    for (i in unfilteredAudioBuffer.indices) {
                        byteArray[i] = unfilteredAudioBuffer[i] as Byte
                    }
                    rawAudioFileOutputStream?.write(byteArray)
                }
            }
            rawAudioFileOutputStream?.write(audioBytesRaw)
        } catch (ignored: Exception) {
        }

        try {
            ecgFileOutputStream?.write(ecgBytesFiltered)
        } catch (ignored: Exception) {
        }
        try {
            ecgLead2FileOutputStream?.write(ecgLead2BytesFiltered)
        } catch (ignored: Exception) {
        }
        try {
            ecgLead3FileOutputStream?.write(ecgLead3BytesFiltered)
        } catch (ignored: Exception) {
        }

        try {
            // The !! throws when no raw ECG file exists, as on devices without ECG, and the catch
            // then skips this whole block. The lead 2 and lead 3 blocks below are skipped the same
            // way on every device except DUO_3.
            if (rawEcgRecordingFile!!.length() == EDWavFileInfo.HEADER_SIZE.toLong()) {
                if (unfilteredECGBuffer != null) {
                    val byteArray = ByteArray(unfilteredECGBuffer.size)
                    for (i in unfilteredECGBuffer.indices) {
                        byteArray[i] = unfilteredECGBuffer[i] as Byte
                    }
                    rawEcgFileOutputStream?.write(byteArray)
                }
            }
            rawEcgFileOutputStream?.write(ecgBytesRaw)
        } catch (ignored: Exception) {
        }
        try {
            // Follows the same prefill-then-append pattern as the raw ECG block, first for lead 2
            // and then for lead 3.
            if (rawEcgLead2RecordingFile!!.length() == EDWavFileInfo.HEADER_SIZE.toLong()) {
                if (unfilteredECGLead2Buffer != null) {
                    val byteArray = ByteArray(unfilteredECGLead2Buffer.size)
                    for (i in unfilteredECGLead2Buffer.indices) {
                        byteArray[i] = unfilteredECGLead2Buffer[i] as Byte
                    }
                    rawEcgLead2FileOutputStream?.write(byteArray)
                }
            }
            rawEcgLead2FileOutputStream?.write(ecgLead2BytesRaw)
        } catch (ignored: Exception) {
        }

        try {
            if (rawEcgLead3RecordingFile!!.length() == EDWavFileInfo.HEADER_SIZE.toLong()) {
                if (unfilteredECGLead3Buffer != null) {
                    val byteArray = ByteArray(unfilteredECGLead3Buffer.size)
                    for (i in unfilteredECGLead3Buffer.indices) {
                        byteArray[i] = unfilteredECGLead3Buffer[i] as Byte
                    }
                    rawEcgLead3FileOutputStream?.write(byteArray)
                }
            }
            rawEcgLead3FileOutputStream?.write(ecgLead3BytesRaw)
        } catch (ignored: Exception) {
        }

        // Both list forms feed the same two queues. Adding past capacity evicts the oldest gains,
        // so each queue holds at most bufferLength values.
        if (unfilteredAudioGainsBuffer != null) {
            this.unfilteredAudioGains.addAll(unfilteredAudioGainsBuffer)
        }

        if (filteredAudioGainsBuffer != null) {
            filteredAudioGains.addAll(filteredAudioGainsBuffer)
        }

        if (audioGainsUnfiltered != null) {
            for (gain in audioGainsUnfiltered) {
                this.unfilteredAudioGains.add(gain)
            }
        }

        if (audioGainsFiltered != null) {
            for (gain in audioGainsFiltered) {
                this.filteredAudioGains.add(gain)
            }
        }

        // The limit is checked after this call's bytes are written, so the file can end past
        // maxRecordSize by up to one chunk. For example, with a 96044 limit, a file at 96000 bytes
        // plus a 128-byte chunk finishes at 96128. Without a raw audio file the length counts as
        // 0, so this never triggers for a positive limit.
        if ((rawAudioRecordingFile?.length() ?: 0L) >= maxRecordSize) {
            finishProcess()

            // finishProcess runs first, so the emitted files already carry final headers and are
            // closed. The gains are copied with toList before the queues are cleared.
            setRecordData(RecordData(
                filteredAudioFile = tempAudioRecordingFile,
                filteredEcgFile = tempECGRecordingFile,
                filteredEcgLead2File = tempECGLead2RecordingFile,
                filteredEcgLead3File = tempECGLead3RecordingFile,
                unfilteredAudioFile = rawAudioRecordingFile,
                unfilteredEcgFile = rawEcgRecordingFile,
                unfilteredEcgLead2File = rawEcgLead2RecordingFile,
                unfilteredEcgLead3File = rawEcgLead3RecordingFile,
                upsampledAudioFile = upsampledAudioRecordingFile,
                bleSaveDataFile = tempBleSaveDataFile,
                audioGainsUnfiltered = this.unfilteredAudioGains.toList(),
                audioGainsFiltered = this.filteredAudioGains.toList()))

            this.unfilteredAudioGains.clear()
            filteredAudioGains.clear()
        }
    }

    /**
     * Finishes the same way as a size-limit completion, but sets dataLoss in the emitted
     * RecordData. The gains are copied before the queues are cleared.
     */
    private fun onDataPacketLost() {
        finishProcess()

        setRecordData(RecordData(
            filteredAudioFile = tempAudioRecordingFile,
            filteredEcgFile = tempECGRecordingFile,
            filteredEcgLead2File = tempECGLead2RecordingFile,
            filteredEcgLead3File = tempECGLead3RecordingFile,
            unfilteredAudioFile = rawAudioRecordingFile,
            unfilteredEcgFile = rawEcgRecordingFile,
            unfilteredEcgLead2File = rawEcgLead2RecordingFile,
            unfilteredEcgLead3File = rawEcgLead3RecordingFile,
            upsampledAudioFile = upsampledAudioRecordingFile,
            bleSaveDataFile = tempBleSaveDataFile,
            audioGainsUnfiltered = unfilteredAudioGains.toList(),
            audioGainsFiltered = filteredAudioGains.toList(),
            dataLoss = true))

        unfilteredAudioGains.clear()
        filteredAudioGains.clear()
    }

    /**
     * The isStopped guard makes the headers and streams get finalized only once per session,
     * whichever of stop, size limit or data loss comes first. After a filtered-audio IOException
     * this does nothing, because isStopped is already set.
     */
    private fun finishProcess() {
        if (isStopped) return

        isStopped = true

        // Each header is patched through its own RandomAccessFile while the write streams are
        // still open; closeStream follows.
        if (tempAudioRecordingFile != null) {
            writeWAVHeader(tempAudioRecordingFile!!, EDFileHelper.RecordingType.Audio, EDFileHelper.RecordingKind.filtered)
        }
        if (rawAudioRecordingFile != null) {
            writeWAVHeader(rawAudioRecordingFile!!, EDFileHelper.RecordingType.Audio, EDFileHelper.RecordingKind.unfiltered)
        }

        if (deviceType == EDBLEDeviceType.DUO
            || deviceType == EDBLEDeviceType.DUO2
            || deviceType == EDBLEDeviceType.DUO_1_5
            || deviceType == EDBLEDeviceType.DUO_3) {

            // These calls pass nullable files. A null file ends in an exception that
            // writeWAVHeader catches and prints.
            writeWAVHeader(tempECGRecordingFile, EDFileHelper.RecordingType.ECG, EDFileHelper.RecordingKind.filtered)
            writeWAVHeader(rawEcgRecordingFile, EDFileHelper.RecordingType.ECG, EDFileHelper.RecordingKind.unfiltered)

            if (deviceType == EDBLEDeviceType.DUO_3) {
                writeWAVHeader(tempECGLead2RecordingFile, EDFileHelper.RecordingType.ECG_Lead2, EDFileHelper.RecordingKind.filtered)
                writeWAVHeader(rawEcgLead2RecordingFile, EDFileHelper.RecordingType.ECG_Lead2, EDFileHelper.RecordingKind.unfiltered)

                writeWAVHeader(tempECGLead3RecordingFile, EDFileHelper.RecordingType.ECG_Lead3, EDFileHelper.RecordingKind.filtered)
                writeWAVHeader(rawEcgLead3RecordingFile, EDFileHelper.RecordingType.ECG_Lead3, EDFileHelper.RecordingKind.unfiltered)
            }
        }

        if (upsampledAudioRecordingFile != null) {
            writeWAVHeader(upsampledAudioRecordingFile!!, EDFileHelper.RecordingType.Audio, EDFileHelper.RecordingKind.upsampled)
        }

        // closeStream leaves the stream references in place. Closing an already closed
        // FileOutputStream has no effect.
        closeStream()

        // A BLE dump with no bytes is deleted and its references are cleared, so any RecordData
        // emitted afterwards carries a null bleSaveDataFile.
        if (tempBleSaveDataFile != null && tempBleSaveDataFile!!.length() == 0L) {
            if (tempBleSaveDataFile != null) {
                tempBleSaveDataFile!!.delete()
            }
            tempBleSaveDataFile = null
            bleSaveDataFileOutputStream = null
        }

    }

    /**
     * Each close has its own catch, so one failing stream does not leave the rest open. Failures
     * are only printed.
     */
    private fun closeStream() {
        try {
            audioFileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            rawAudioFileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            ecgFileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            ecgLead2FileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            ecgLead3FileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            rawEcgFileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            rawEcgLead2FileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            rawEcgLead3FileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            bleSaveDataFileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Checks the filtered files only. A file holding just the header already passes, since its
     * length is above 0. After the non-ECG path clears the references, the ECG checks return
     * false.
     */
    val isAudioRecordFileValid: Boolean
        get() = (tempAudioRecordingFile != null) && tempAudioRecordingFile!!.exists() && (tempAudioRecordingFile!!.length() > 0)
    val isECGRecordFileValid: Boolean
        get() = (tempECGRecordingFile != null) && tempECGRecordingFile!!.exists() && (tempECGRecordingFile!!.length() > 0)

    val isECGLead2RecordFileValid: Boolean
        get() = (tempECGLead2RecordingFile != null) && tempECGLead2RecordingFile!!.exists() && (tempECGLead2RecordingFile!!.length() > 0)

    val isECGLead3RecordFileValid: Boolean
        get() = (tempECGLead3RecordingFile != null) && tempECGLead3RecordingFile!!.exists() && (tempECGLead3RecordingFile!!.length() > 0)

    /**
     * Rewrites the first HEADER_SIZE bytes in place, using the file's current length, so it must
     * run after the last sample is written. Any exception, including a null file, is printed and
     * swallowed.
     */
    private fun writeWAVHeader(file: File?,
                               recordingType: EDFileHelper.RecordingType,
                               recordingKind: EDFileHelper.RecordingKind) {
        try {
            val raf = RandomAccessFile(file!!, "rw")
            // The length is cut to Int, so sizes are taken as 32-bit values. Example: a 96044-byte
            // file gives a data length of 96000 and a chunk size of 96036.
            val totalAudioLen = raf.length().toInt()
            val totalDataLen = totalAudioLen - EDWavFileInfo.HEADER_SIZE
            // The whole-file chunk size (file length minus 8), which is written at offset 4.
            val riffChunkSize = totalAudioLen - 8

            // Uses 4000 Hz by default and 8000 for upsampled audio; the ECG types override both
            // with 500.
            var sampleRate = 4000

            if (recordingKind == EDFileHelper.RecordingKind.upsampled) {
                sampleRate = 8000
            }

            if (recordingType == EDFileHelper.RecordingType.ECG
                || recordingType == EDFileHelper.RecordingType.ECG_Lead2
                || recordingType == EDFileHelper.RecordingType.ECG_Lead3
            ) {
                sampleRate = 500
            }

            val channels = 1
            // Bits per second for 16-bit samples, divided by 8 below to get the byte rate. For
            // example, 4000 Hz gives 64000 and 8000 bytes per second, and 500 Hz gives 1000 bytes
            // per second.
            val bitRate = 16 * sampleRate * channels

            // Multi-byte fields are written low byte first. The sample rate fills only two bytes
            // followed by two zeros, which holds values up to 65535. The block alignment is
            // channels * 16 / 8 = 2.
            val header = byteArrayOf(
                82, 73, 70, 70,
                (riffChunkSize and 0xff).toByte(), (riffChunkSize shr 8 and 0xff).toByte(),
                (riffChunkSize shr 16 and 0xff).toByte(), (riffChunkSize shr 24 and 0xff).toByte(),
                87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, channels.toByte(), 0,
                (sampleRate and 0xff).toByte(), (sampleRate shr 8 and 0xff).toByte(), 0, 0,
                (bitRate / 8 and 0xff).toByte(), (bitRate / 8 shr 8 and 0xff).toByte(),
                (bitRate / 8 shr 16 and 0xff).toByte(), (bitRate / 8 shr 24 and 0xff).toByte(),
                (channels * 16 / 8).toByte(), 0,
                16, 0, 100, 97, 116, 97,
                (totalDataLen and 0xff).toByte(), (totalDataLen shr 8 and 0xff).toByte(),
                (totalDataLen shr 16 and 0xff).toByte(), (totalDataLen shr 24 and 0xff).toByte()
            )

            // writeByte keeps the low 8 bits of each Int, so every header byte is stored exactly
            // as built above.
            raf.seek(0)
            var i = 0
            while (i < EDWavFileInfo.HEADER_SIZE) {
                raf.writeByte(header[i].toInt())
                i++
            }
            raf.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * inputTime is in seconds and gets two extra seconds at 8000 per second on top of the header.
     * Example: 10 s gives 44 + 12 * 8000 = 96044. The Float result is compared against the raw
     * audio file's Long length in writeBytes.
     */
    private fun calculateMaxRecordingBytes(inputTime: Float): Float {
        val sampleRate = 8000

        return EDWavFileInfo.HEADER_SIZE + (inputTime + 2) * sampleRate
    }
}
