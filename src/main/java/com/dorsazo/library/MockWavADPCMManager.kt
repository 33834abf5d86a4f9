package com.dorsazo.library

import android.util.Log
import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.device.enums.EDFilterMode
import com.dorsazo.library.models.StreamingData
import com.dorsazo.library.utils.ConvertUtils
import com.dorsazo.library.utils.EDWavFileInfo
import java.io.File
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Mocks data by processing a provided wav file
 */
class MockWavADPCMManager(device: EDDevice) : ADPCMManager(device) {
    private var mockStreamingData: MutableList<StreamingData?>? = null
    private var timer: Timer? = null
    private var mockIndex: Int = 0
    private var mockSequenceNumber: Int = 0
    private var mockAdpcmBytes: MutableList<ADPCMPacket?>? = null
    private var timerTask = WavDataTimerTask()

    var pcgWavFile: File? = null
    var pcgWavFileInfo: EDWavFileInfo? = null
    var pcgWavFileData: ByteBuffer? = null

    var ecgLead1WavFile: File? = null
    var ecgLead1WavFileData: ByteBuffer? = null

    var ecgLead2WavFile: File? = null
    var ecgLead2WavFileData: ByteBuffer? = null

    private val processTimes = ConcurrentLinkedQueue<Long?>()
    private val pacingTimes = ConcurrentLinkedQueue<Long?>()

    val filtered: Boolean
        /**
         * True if mocking filtered data (not feeding DSP)
         */
        get() = mockAdpcmBytes == null

    override fun destroy() {
        // running is true only while run() schedules a coroutine. The launched handler runs later
        // on the main thread, so it can still execute after this wait ends.
        while (timerTask.running) {
            Thread.yield()
        } // wait on timer if/until it's started up to finish up
        timer?.cancel()
        timer?.purge()
        timer = null

        mockIndex = 0
        mockStreamingData = null
        pcgWavFile = null

        super.destroy()
    }

    override fun getPacketLength(packet: ADPCMPacket): Int {
        if (this.isDuo3) {
            // The Duo3 packet length depends on its first byte (1, 2 or 3). Other types use a
            // fixed length.
            return getPacketLength(packet.bytes[0])
        }
        return getPacketLength()
    }

    override fun getSkinContact(packet: ByteArray): Boolean? {
        if (this.isDuo3) {
            // Bit 5 of byte 1 is the skin contact flag that setWavFiles sets on Duo3 packets.
            // After masking the value is only 0 or 32, so the comparison never sees a negative
            // byte.
            return (packet.get(1).toInt() and (1 shl 5)).toByte() > 0
        }
        return null
    }

    override fun isCodecResetResponse(packet: ByteArray): Boolean {
        if (device.type == EDBLEDeviceType.CORE) {
            // 0x80
            if (packet.size < 1) {
                return false
            }
            // Masking with 127.inv() and narrowing to a byte keeps only bit 7 (0x80). setWavFiles
            // sets that flag on the last packet of each run.
            return (packet.get(0).toInt() and 127.inv()).toByte() != 0.toByte()
        } else if (device.type == EDBLEDeviceType.CORE2) {
            // 0x80
            if (packet.size < 1) {
                return false
            }
            return (packet.get(0).toInt() and 127.inv()).toByte() != 0.toByte()
        } else if (this.isDuo && !this.isDuo3) {
            // 0x80
            if (packet.size < 1) {
                return false
            }
            return (packet.get(0).toInt() and 127.inv()).toByte() != 0.toByte()
        } else if (this.isDuo3) {
            // 0x8000
            if (packet.size < 2) {
                return false
            }
            // On Duo3 the flag sits in byte 1, because byte 0 holds the packet length header.
            if ((packet.get(1).toInt() and 127.inv()).toByte() != 0.toByte()) {
                return true
            }
        }
        return false
    }

    override fun receivePacket(packet: ADPCMPacket) {
        // The beat number is the sequence field as setWavFiles writes it. CORE keeps it in bits
        // 3-6 of byte 1 without shifting back, giving 0, 8 ... 120; the other types use the low
        // nibble. The last argument equals the offset of the first payload byte that setWavFiles
        // writes for that type.
        if (device.type == EDBLEDeviceType.CORE) {
            // get the beat number
            this.processPacket(packet, (packet.bytes[1].toInt() and 0x78).toByte(), 4)
        } else if (device.type == EDBLEDeviceType.CORE2) {
            // get the beat number
            this.processPacket(packet, (packet.bytes[0].toInt() and 0x0F).toByte(), 1)
        } else if (this.isDuo && !this.isDuo3) {
            this.processPacket(packet, (packet.bytes[0].toInt() and 0x0F).toByte(), 2)
        } else if (this.isDuo3) {
            // unusual - for duo 3 packet length is dependent upon first byte!
            this.processPacket(packet, (packet.bytes[1].toInt() and 0x0F).toByte(), 2)
        }
    }

    /**
     * Creates a packet that is similar to a codec reset packet
     * @param sequenceNumber to include in packet
     * @return ByteArray packet that can be sent to [.receivePacket] that is equivalent to a codec reset packet
     */
    override fun createCodecResetPacket(sequenceNumber: Byte): ByteArray? {
        state = ADPCMManagerState.NORMAL
        return super.createCodecResetPacket(sequenceNumber)
    }

    private fun getPacketLength(headerByte: Byte = 0): Int {
        if (device.type == EDBLEDeviceType.CORE) {
            return 20
        } else if (device.type == EDBLEDeviceType.CORE2) {
            return 17
        } else if (this.isDuo && !this.isDuo3) {
            return 20
        } else if (this.isDuo3) {
            // Only these three header values are mapped; any other byte yields 0.
            return when (headerByte) {
                0x01.toByte() -> 22
                0x02.toByte() -> 28
                0x03.toByte() -> 31
                else -> 0
            }
        }

        return 0
    }

    fun setAdpcmBytes(bytes: ByteArray) {
        // 17 is the shortest fixed packet length (CORE2). Shorter input is ignored and leaves the
        // current mock data and timer untouched.
        if (bytes.size >= 17) {
            // A non-null list makes filtered false.
            mockAdpcmBytes = ArrayList()
            var index = 0
            while (index < bytes.size) {
                var packetLength: Int
                if (this.isDuo3) {
                    packetLength = getPacketLength(bytes[index])
                } else {
                    packetLength = getPacketLength()
                }
                // A trailing fragment shorter than a full packet is dropped.
                if (index + packetLength <= bytes.size) {
                    mockAdpcmBytes?.add(
                        ADPCMPacket(
                            bytes.copyOfRange(
                                index,
                                index + packetLength
                            )
                        )
                    )
                }
                // On Duo3 an unmapped header gives a length of 0 and index stops advancing, so
                // every packet header here must be 1, 2 or 3.
                index += packetLength
            }

            startProcessWavDataTask()
        }
    }

    fun logLongString(tag: String, message: String) {
        val chunkSize = 4000 // Adjust the chunk size according to your needs
        var i = 0
        // This runs message.length / 4000 + 1 times. 9000 chars log 4000, 4000 and 1000. Exactly
        // 8000 chars also log a final empty chunk, and an empty message logs one empty line.
        while (i <= message.length / chunkSize) {
            val start = i * chunkSize
            val end = minOf((i + 1) * chunkSize, message.length)
            val logChunk = message.substring(start, end)
            Log.d(tag, logChunk)
            i++
        }
    }

    /**
     * Sets wavFiles whose values will be processed differently based on the device type.
     *
     * Feeds audio to the device after processing while rendering.
     * [EDDevice.feedAudio]
     *
     * @param pcgWavFile File must be set
     * @param ecgLead1WavFile File may be null unless for Duo
     * @param ecgLead2WavFile File may be null unless for Duo 3
     * @param skinContact Boolean value only for Duo3
     * @param filtered Boolean filtered data
     * @return True if the files were set, False if a PCG WAV file was already set
     * Sets [MockWavADPCMManager.pcgWavFileInfo] with wav file information
     */
    fun setWavFiles(filtered: Boolean, pcgWavFile: File, ecgLead1WavFile: File? = null, ecgLead2WavFile: File? = null, skinContact: Boolean = false): Boolean {
        // set mock data
        if (this.pcgWavFile != null) {
            return false
            // assume that when this method is called the first time that the WAV file are all alike
            // destroy if you need new ones
        }

        if (ecgLead1WavFile == null && this.isDuo) {
            throw IllegalStateException("ECG Lead 1 WAV file must be set")
        }

        if (ecgLead2WavFile == null && this.isDuo3) {
            throw IllegalStateException("ECG Lead 2 WAV file must be set")
        }

        // process PCG WAV file
        val pcgWavAllBytes = ConvertUtils.fileToByteArray(pcgWavFile)
        // extract data from the wav header
        val pcgWavHeaderBytes: ByteArray = pcgWavAllBytes.copyOfRange(0, EDWavFileInfo.HEADER_SIZE)
        // This assumes the canonical 44-byte header with data directly after it. A file shorter
        // than 44 bytes makes copyOfRange throw.
        val pcgWavHeaderBB= ByteBuffer.wrap(pcgWavHeaderBytes)
        pcgWavFileInfo = EDWavFileInfo.extractWavInfo(pcgWavHeaderBB)

        // store off only the data portion
        val pcgWavDataBytes: ByteArray = pcgWavAllBytes.copyOfRange(EDWavFileInfo.HEADER_SIZE, pcgWavAllBytes.size)

        // create a little-endian byte buffer of data
        this.pcgWavFileData = ByteBuffer.wrap(pcgWavDataBytes).order(ByteOrder.LITTLE_ENDIAN)
        this.pcgWavFile = pcgWavFile

        pcgWavFileInfo?.let {
            // 4000 Hz mono fixes the timing. SAMPLES (32) samples per StreamingData last 8 ms,
            // which matches DELAY_MS. One ECG sample per 8 PCG samples gives ECG at 500 Hz.
            if (it.sampleRate != 4000 || it.channels.toInt() != 1) {
                throw IllegalStateException("unsupported PCG sample rate and/or channel count")
            }
        }


        // process ECG lead 1 WAV file if available
        if (ecgLead1WavFile != null) {
            // ECG files are assumed to use the same 44-byte header and 16-bit little-endian
            // samples.
            val ecgLead1WavAllBytes = ConvertUtils.fileToByteArray(ecgLead1WavFile)
            // skip parsing header - not needed here

            // store off only the data portion
            val ecgLead1WavDataBytes: ByteArray =
                ecgLead1WavAllBytes.copyOfRange(EDWavFileInfo.HEADER_SIZE, ecgLead1WavAllBytes.size)
            // create a little-endian byte buffer of data
            ecgLead1WavFileData =
                ByteBuffer.wrap(ecgLead1WavDataBytes).order(ByteOrder.LITTLE_ENDIAN)
        }

        this.ecgLead1WavFile = ecgLead1WavFile

        // process ECG lead 2 WAV file if available
        if (ecgLead2WavFile != null) {
            val ecgLead2WavAllBytes = ConvertUtils.fileToByteArray(ecgLead2WavFile)
            // skip parsing header - not needed here

            // store off only the data portion
            val ecgLead2WavDataBytes: ByteArray =
                ecgLead2WavAllBytes.copyOfRange(EDWavFileInfo.HEADER_SIZE, ecgLead2WavAllBytes.size)
            // create a little-endian byte buffer of data
            ecgLead2WavFileData =
                ByteBuffer.wrap(ecgLead2WavDataBytes).order(ByteOrder.LITTLE_ENDIAN)
        }

        this.ecgLead2WavFile = ecgLead2WavFile

        // set to filtered
        // OR
        // set to unfiltered
        if (filtered) {
            // filtered
            mockAdpcmBytes = null

            // every StreamingData holds SAMPLES pcg samples,
            // with one ecg sample taken for each DEFAULT_AUDIO_TO_ECG_RATIO pcg samples

            val pcgDuo = ShortArray(SAMPLES)
            // 32 / 8 = 4 ECG samples per chunk. A zero-length array marks a lead as absent, and
            // addStreamingData turns it into null.
            val ecgDuo = ShortArray(if (this.ecgLead1WavFileData != null) SAMPLES / DEFAULT_AUDIO_TO_ECG_RATIO else 0)
            val ecgDuo2 = ShortArray(if (this.ecgLead2WavFileData != null) ecgDuo.size else 0)
            val ecgDuoDiff = ShortArray(ecgDuo2.size)

            // The PCG file is read once into 32-sample chunks. A final partial chunk is discarded,
            // and the buffers are rewound afterwards.
            this.pcgWavFileData?.let {
                var sampleIndex = 0
                readLoop@ while (true) {
                    // not enough data to fill the next sample at any channel
                    if (it.remaining() < 2) {
                        // there might be leftover items to fill pcgDuo
                        // so only rewind if completely on edge
                        if (it.remaining() < 2) {
                            rewindBuffers()
                        }
                        break
                    }
                    // loop through each ecg sample
                    // add pcg 8x and ecg 1x
                    for (i in 0 until DEFAULT_AUDIO_TO_ECG_RATIO) {
                        // run out of cycles to play on pcg
                        if (it.remaining() < 2) {
                            // This leaves every buffer at position 0 once the PCG data is used up.
                            rewindBuffers()

                            // stops reading altogether
                            break@readLoop
                        }
                        // get next pcg
                        val pcgSample = it.getShort()
                        // get next ecg lead 1 if available
                        val ecgSample: Short?  = if (i == 0 && ecgLead1WavFileData != null && ecgLead1WavFileData!!.remaining() >= 2) ecgLead1WavFileData!!.getShort() else null
                        // get next ecg lead 2 if available
                        val ecgSample2: Short? = if (i == 0 && ecgLead2WavFileData != null && ecgLead2WavFileData!!.remaining() >= 2) ecgLead2WavFileData!!.getShort() else null
                        // The difference wraps on overflow: 30000 - (-30000) = 60000 becomes
                        // -5536.
                        val ecgSampleDiff: Short?   = if (ecgSample != null && ecgSample2 != null) (ecgSample - ecgSample2).toShort() else null

                        // set pcg sample
                        pcgDuo.set(sampleIndex, pcgSample)

                        // set ecg sample
                        // only set a sample once after so many pcg samples
                        if (i == 0) {
                            if (ecgDuo.isNotEmpty())  {
                                // An ECG lead that runs out before PCG is padded with 0.
                                ecgDuo.set(sampleIndex / DEFAULT_AUDIO_TO_ECG_RATIO, ecgSample ?: 0)
                            }
                            if (ecgDuo2.isNotEmpty()) {
                                ecgDuo2.set(sampleIndex / DEFAULT_AUDIO_TO_ECG_RATIO, ecgSample2 ?: 0)
                                ecgDuoDiff.set(sampleIndex / DEFAULT_AUDIO_TO_ECG_RATIO, ecgSampleDiff ?: 0)
                            }
                        }

                        // got data for all samples
                        if (++sampleIndex == SAMPLES) {
                            // create StreamingData
                            this.addStreamingData(pcgDuo.clone(), ecgDuo.clone(), ecgDuo2.clone(), ecgDuoDiff.clone(), skinContact)
                            sampleIndex = 0
                        }
                    }
                }
            }
        } else {
            mockStreamingData = null
            // unfiltered
            mockAdpcmBytes = ArrayList()

            // encode PCG WAV file data
            var pcgEncodedData: ByteArray? = null
            this.pcgWavFileData?.let{
                // Each encode reads the whole buffer from position 0 and leaves it at its end. The
                // buffers are not rewound here.
                val monoAudioSamples = EDLibEncoder().encode(it.toShortAsIntArray())
                pcgEncodedData = monoAudioSamples
            }

            // encode ECG1 WAV file data
            var ecgEncodedData: ByteArray? = null
            this.ecgLead1WavFileData?.let{
                val monoAudioSamples = EDLibEncoder().encode(it.toShortAsIntArray())
                ecgEncodedData = monoAudioSamples
            }

            // encode ECG2 WAV file data
            var ecgEncodedData2: ByteArray? = null
            this.ecgLead2WavFileData?.let{
                val monoAudioSamples = EDLibEncoder().encode(it.toShortAsIntArray())
                ecgEncodedData2 = monoAudioSamples
            }

            if (device.type == EDBLEDeviceType.CORE) {
                val pcgEncodedSamplesPerPacket: Int = 16
                val encodedSampleCount: Int = pcgEncodedData?.size ?: 0
                // must be truncated to nearest packet size
                val packetCount: Int = encodedSampleCount / pcgEncodedSamplesPerPacket / 16 * 16
                // CORE layout: byte 0 battery, byte 1 sequence in bits 3-6, bytes 4..19 hold 16
                // encoded PCG bytes.
                val pcgData = ByteArray(20)
                pcgData[0] = device.batteryLevel.toByte()
                pcgData[1] = (device.volumeLevel and 0x7).toByte()
                for (i in 0 until packetCount) {
                    val seqNumber = (mockSequenceNumber++) % 16
                    val index: Int = i * pcgEncodedSamplesPerPacket
                    pcgData[1] = ((seqNumber shl 3) and 0x78).toByte()
                    pcgEncodedData?.let { System.arraycopy(it, index, pcgData, 4, pcgEncodedSamplesPerPacket) }
                    if (i == packetCount - 1) {
                        // Bit 7 on the last packet is what isCodecResetResponse reports, ending
                        // one pass of the mock data.
                        pcgData[0] = (pcgData[0].toInt() or (1 shl 7)).toByte()
                    }
                    mockAdpcmBytes?.add(ADPCMPacket(pcgData.clone()))
                }
            } else if (device.type == EDBLEDeviceType.CORE2) {
                val pcgEncodedSamplesPerPacket: Int = 16
                val encodedSampleCount: Int = pcgEncodedData?.size ?: 0
                // must be truncated to nearest packet size
                val packetCount: Int = encodedSampleCount / pcgEncodedSamplesPerPacket / 16 * 16
                // CORE2 layout: byte 0 sequence (bit 7 on the last packet), bytes 1..16 encoded
                // PCG.
                val pcgData = ByteArray(17)
                for (i in 0 until packetCount) {
                    val seqNumber = (mockSequenceNumber++) % 16
                    val index: Int = i * pcgEncodedSamplesPerPacket
                    pcgData[0] = seqNumber.toByte()
                    pcgEncodedData?.let { System.arraycopy(it, index, pcgData, 1, pcgEncodedSamplesPerPacket) }
                    if (i == packetCount - 1) {
                        pcgData[0] = (pcgData[0].toInt() or (1 shl 7)).toByte()
                    }
                    mockAdpcmBytes?.add(ADPCMPacket(pcgData.clone()))
                }
            } else if (this.isDuo && !this.isDuo3) {
                val pcgEncodedSamplesPerPacket: Int = 16
                val encodedSampleCount: Int = pcgEncodedData?.size ?: 0
                // must be truncated to nearest packet size
                val packetCount: Int = encodedSampleCount / pcgEncodedSamplesPerPacket / 16 * 16
                // Duo layout: byte 0 sequence, byte 1 status, bytes 2..3 encoded ECG, bytes 4..19
                // encoded PCG.
                val pcgDuoData = ByteArray(20)
                for (i in 0 until packetCount) {
                    // must be truncated for ecgData
                    val ecgEncodedLength = pcgEncodedSamplesPerPacket / DEFAULT_AUDIO_TO_ECG_RATIO
                    val seqNumber = (mockSequenceNumber++) % 16
                    val pcgIndex: Int = i * pcgEncodedSamplesPerPacket
                    val ecgIndex: Int = i * ecgEncodedLength
                    pcgDuoData[0] = seqNumber.toByte()
                    // Byte 1 alternates. Even packets carry the battery level with bit 7 clear.
                    // Odd packets carry volume in bits 0-3, filter mode in bits 4-5 and bit 7 set.
                    if (i % 2 == 0) {
                        pcgDuoData[1] = (device.batteryLevel and 0x7F).toByte()
                    } else {
                        val filterMode =
                            EDLibCore.EDDuoFilterMode.modeFromFilterMode(EDFilterMode.duoFilterModeFromFilterMode(device.filterMode))
                        pcgDuoData[1] = ((device.volumeLevel and 0xF) or ((filterMode.toInt() shl 4) and 0x30) or (1 shl 7))
                            .toByte()
                    }
                    // The encoded ECG must hold at least 2 bytes per packet, otherwise arraycopy
                    // throws IndexOutOfBoundsException.
                    ecgEncodedData?.let { System.arraycopy(it, ecgIndex, pcgDuoData, 2, ecgEncodedLength) }
                    pcgEncodedData?.let { System.arraycopy(it, pcgIndex, pcgDuoData, 4, pcgEncodedSamplesPerPacket) }
                    if (i == packetCount - 1) {
                        pcgDuoData[0] = (pcgDuoData[0].toInt() or (1 shl 7)).toByte()
                    }
                    mockAdpcmBytes?.add(ADPCMPacket(pcgDuoData.clone()))
                }
            } else if (this.isDuo3) {
                val pcgEncodedSamplesPerPacket: Int = 16
                val encodedSampleCount: Int = pcgEncodedData?.size ?: 0
                // must be truncated to nearest packet size
                val packetCount: Int = encodedSampleCount / pcgEncodedSamplesPerPacket / 16 * 16
                // Duo3 layout: byte 0 header, byte 1 sequence with skin contact in bit 5 and bit 7
                // on the last packet, bytes 2..17 PCG, 18..19 ECG lead 1, 20..21 ECG lead 2.
                val pcgDuo3Data = ByteArray(22)
                // hard coded for now
                pcgDuo3Data[0] = 1
                for (i in 0 until packetCount) {
                    // must be truncated for ecgData
                    val ecgEncodedLength = pcgEncodedSamplesPerPacket / DEFAULT_AUDIO_TO_ECG_RATIO
                    val seqNumber = (mockSequenceNumber++) % 16
                    val pcgIndex: Int = i * pcgEncodedSamplesPerPacket
                    val ecgIndex: Int = i * ecgEncodedLength


                    if (skinContact) {
                        pcgDuo3Data[1] = (seqNumber or (1 shl 5)).toByte()
                    } else {
                        pcgDuo3Data[1] = (seqNumber).toByte()
                    }

                    pcgEncodedData?.let {
                        System.arraycopy(
                            it,
                            pcgIndex,
                            pcgDuo3Data,
                            2,
                            pcgEncodedSamplesPerPacket
                        )
                    }

                    ecgEncodedData?.let {
                        System.arraycopy(
                            it,
                            ecgIndex,
                            pcgDuo3Data,
                            18,
                            ecgEncodedLength
                        )
                    }
                    ecgEncodedData2?.let {
                        System.arraycopy(
                            it,
                            ecgIndex,
                            pcgDuo3Data,
                            20,
                            ecgEncodedLength
                        )
                    }

                    if (i == packetCount - 1) {
                        pcgDuo3Data[1] = (pcgDuo3Data[1].toInt() or (1 shl 7)).toByte()
                    }
                    // Each queued packet gets its own copy because the buffer is reused.
                    mockAdpcmBytes?.add(ADPCMPacket(pcgDuo3Data.clone()))
                }
            }

            // Each pass of mock packets starts again at sequence 0, and the last packet carries
            // 15.
            this.mockSequenceNumber = 0
        }

        startProcessWavDataTask()

        return true
    }

    /**
     * Allows mocked data to be rendered
     */
    fun startStreamingFromDevice() {
        this.isRendering = true
    }

    /**
     * Stops mocked data from being rendered
     */
    fun stopStreamingFromDevice() {
        this.isRendering = false
    }

    // arrays already rewind at the end, have to manually restart ByteBuffer
    private fun rewindBuffers() {
        this.pcgWavFileData?.rewind()
        this.ecgLead1WavFileData?.rewind()
        this.ecgLead2WavFileData?.rewind()
    }

    // mock the device data queue by requesting the next item each DELAY_MS
    // when there is no more data in the list start over
    private fun startProcessWavDataTask() {
        timer?.cancel()
        timerTask = WavDataTimerTask()
        // A daemon thread keeps the timer from holding the process alive. The first tick runs
        // immediately, then one every DELAY_MS at a fixed rate.
        timer = Timer(/* isDaemon = */ true).apply {
            scheduleAtFixedRate(
                /* task = */ timerTask,
                /* delay = */ 0,
                /* period = */ DELAY_MS
            )
        }
    }

    private fun handleFiltered() {
        if (isRendering) {
            // mockIndex advances even when the stored entry is null.
            mockStreamingData?.get(mockIndex++)?.let {
                if (!isRendering) {
                    return
                }
                sendFiltered(it)
            }
            // After the last entry the index wraps to 0 so the data loops. With no data (size 0)
            // this resets on every tick.
            if (mockIndex >= (mockStreamingData?.size ?: 0)) {
                mockIndex = 0
                resetForMocking()
            }
        }
    }

    private fun handleUnfiltered() {
        if (isRendering) {
            mockAdpcmBytes?.get(mockIndex++)?.let {
                if (!isRendering) {
                    return
                }
                // resetForMocking runs before the flagged packet reaches receivePacket. For
                // packets built in setWavFiles the flagged packet is the last one, so the wrap
                // below calls it again in the same tick.
                if (isCodecResetResponse(it.bytes)) {
                    resetForMocking()
                }
                receivePacket(it)
            }
            if (mockIndex >= (mockAdpcmBytes?.size ?: 0)) {
                mockIndex = 0
                resetForMocking()
            }
        }
    }

    /**
     * Entries share the same arrays between filtered and unfiltered fields. Callers pass fresh
     * clones so entries do not alias each other. ecgLead3Vals holds lead 1 minus lead 2.
     */
    private fun addStreamingData(pcgVals: ShortArray, ecgVals: ShortArray, ecgLead2Vals: ShortArray, ecgLead3Vals: ShortArray, skinContact: Boolean = false) {
        if (mockStreamingData == null) {
            mockStreamingData = ArrayList()
        }

        // reusing shorts arrays as unfiltered and filtered
        // have already been properly faked for audio, ecg, and ecg2/ecgDiff
        // for simplicity can just throw them in both

        val pcgBytes: ByteArray = ConvertUtils.shortArrayToByteArrayLittleEndian(pcgVals)
        val pcgFilteredBytes: ByteArray = ConvertUtils.shortArrayToByteArrayLittleEndian(pcgVals)
        val ecgBytes: ByteArray = ConvertUtils.shortArrayToByteArrayLittleEndian(ecgVals)
        val ecgFilteredBytes: ByteArray = ConvertUtils.shortArrayToByteArrayLittleEndian(ecgVals)
        val ecgBytes2: ByteArray = ConvertUtils.shortArrayToByteArrayLittleEndian(ecgLead2Vals)
        val ecgFilteredBytes2: ByteArray = ConvertUtils.shortArrayToByteArrayLittleEndian(ecgLead2Vals)
        val ecgBytes3: ByteArray = ConvertUtils.shortArrayToByteArrayLittleEndian(ecgLead3Vals)
        val ecgFilteredBytes3: ByteArray = ConvertUtils.shortArrayToByteArrayLittleEndian(ecgLead3Vals)

        mockStreamingData?.add(
            StreamingData(
                filteredAudio = pcgVals,
                filteredEcgLeadOne = if (ecgVals.isNotEmpty()) ecgVals else null,
                filteredEcgLeadTwo = if (ecgLead2Vals.isNotEmpty()) ecgLead2Vals else null,
                filteredEcgLeadThree =  if (ecgLead3Vals.isNotEmpty()) ecgLead3Vals else null,

                filteredAudioBytes = pcgFilteredBytes,
                filteredEcgLeadOneBytes = if (ecgFilteredBytes.isNotEmpty()) ecgFilteredBytes else null,
                filteredEcgLeadTwoBytes = if (ecgFilteredBytes2.isNotEmpty()) ecgFilteredBytes2 else null,
                filteredEcgLeadThreeBytes = if (ecgFilteredBytes3.isNotEmpty()) ecgFilteredBytes3 else null,

                unfilteredAudio = pcgVals,
                unfilteredEcgLeadOne = if (ecgVals.isNotEmpty()) ecgVals else null,
                unfilteredEcgLeadTwo = if (ecgLead2Vals.isNotEmpty()) ecgLead2Vals else null,
                unfilteredEcgLeadThree = if (ecgLead3Vals.isNotEmpty()) ecgLead3Vals else null,

                unfilteredAudioBytes = pcgBytes,
                unfilteredEcgLeadOneBytes = if (ecgBytes.isNotEmpty()) ecgBytes else null,
                unfilteredEcgLeadTwoBytes = if (ecgBytes2.isNotEmpty()) ecgBytes2 else null,
                unfilteredEcgLeadThreeBytes = if (ecgBytes3.isNotEmpty()) ecgBytes3 else null,

                skinContact = if (isDuo3) skinContact else null
            )
        )
    }

    private fun sendFiltered(streamingData: StreamingData) {
        this.streamingData = streamingData

        // Missing byte fields are passed as empty arrays rather than null.
        handleRecording(
            streamingData.filteredAudioBytes ?: ByteArray(0),
            streamingData.filteredEcgLeadOneBytes ?: ByteArray(0),
            streamingData.filteredEcgLeadTwoBytes ?: ByteArray(0),
            streamingData.filteredEcgLeadThreeBytes ?: ByteArray(0),
            streamingData.unfilteredAudioBytes ?: ByteArray(0),
            streamingData.unfilteredEcgLeadOneBytes ?: ByteArray(0),
            streamingData.unfilteredEcgLeadTwoBytes ?: ByteArray(0),
            streamingData.unfilteredEcgLeadThreeBytes ?: ByteArray(0),
            streamingData.upsampledAndSpeakerOptimizedAudioBytes ?: ByteArray(0)
        )

        streamingData.upsampledAndSpeakerOptimizedAudioData?.let{device.feedAudio(it)}
    }

    // reads every remaining little-endian 16-bit sample, widened to Int
    private fun ByteBuffer.toShortAsIntArray(): IntArray {
        // The count comes from limit(), but reading starts at the current position. The position
        // must be 0, or getShort throws BufferUnderflowException. An odd trailing byte is ignored.
        val shortArray = IntArray(limit() / 2)
        for (i in shortArray.indices) {
            shortArray[i] = short.toInt()
        }
        return shortArray
    }

    private inner class WavDataTimerTask : TimerTask() {
        // performance statistics
        private var avg = 0.0
        private var max = 0.0
        private var min = 0.0
        private var start: Long = 0
        private var time: Long = 0
        @Volatile
        var running: Boolean = false
        private val df = DecimalFormat("#.###").apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 3
        }

        override fun run() {
            running = true
            if (isRendering) {
                // From the timer thread this dispatches to the main thread, so handlers run one at
                // a time there and never on the timer thread.
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    if (filtered) {
                        handleFiltered()
                    } else {
                        handleUnfiltered()
                    }
                }
            }
            running = false
        }
    }

    companion object {
        // pcg samples per ecg sample
        const val DEFAULT_AUDIO_TO_ECG_RATIO = 8
        /**
         * 32 samples at 4000 Hz last 8 ms, so one StreamingData per tick plays in real time.
         */
        const val DELAY_MS = 8L
        const val LOG_TIMES = false
        /**
         * 4000 / 32 = 125 chunks per second.
         */
        const val RATE = 125
        const val SAMPLES = 32
        const val TAG: String = "MockWavADPCMManager"
    }

}
