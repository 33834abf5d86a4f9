/*
 * Decodes a stream of sequence-numbered ADPCM packets from an EDDevice into audio and ECG samples,
 * publishes each decoded block, and feeds recording and playback. processPacket keeps incoming
 * sequence numbers contiguous modulo 16; on a gap it asks the device for a codec reset and drops
 * packets until one arrives with the high bit of its first byte set. handlePacket then passes
 * packets of the expected length to decodePacket while isRendering is set. decodePacket slices the
 * payload by device type, runs it through the auscultation wrapper and derives ECG lead 3. It then
 * notifies callbacks and the StateFlow, fills rolling unfiltered buffers and calls
 * handleRecording, which either stores data in the auto-record prefixers or, once prefixing stops,
 * prepends their contents once to the next recording write.
 */
package com.dorsazo.library

import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.interfaces.EDStreamingDataCallback
import com.dorsazo.library.models.ADPCMStates
import com.dorsazo.library.models.StreamingData
import com.dorsazo.library.utils.ConvertUtils
import com.pelbefen.filter.HardwareInfo
import com.pelbefen.filter.MainsFilterFrequency
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.apache.commons.collections4.queue.CircularFifoQueue
import timber.log.Timber

/**
 * Open so device-specific subclasses can override packetLength, getPacketLength,
 * isCodecResetResponse, getSkinContact, createCodecResetPacket, receivePacket and decodePacket;
 * the base versions return neutral defaults such as 0, null or a high-bit check.
 */
open class ADPCMManager(device: EDDevice) {
    /**
     * Reassignable, but only methods read this property. auscultationManager, isDuo, isDuo3 and
     * init use the constructor argument, so swapping the device leaves decoding set up for the
     * original device type, while signal quality, reset requests, impedance and audio feeding go
     * to the new one.
     */
    var device = device

    /**
     * Holds the decoder state: decodePacket feeds it and reads its streams and upsampled audio,
     * and destroy disposes it.
     */
    private val auscultationManager = EDAuscultationManagerWrapper(device)

    /**
     * a StateFlow holding the latest [StreamingData] decoded from streaming audio packets
     */
    private val _streamingDataFlow = MutableStateFlow<StreamingData?>(null)
    /**
     * Holds null until the first successful decode; after that each decoded block replaces the
     * value, assigned through the streamingData property after the callbacks have run.
     */
    val streamingDataFlow: StateFlow<StreamingData?> = _streamingDataFlow.asStateFlow()

    /**
     * Chooses which prefixer set handleRecording prepends once prefixing stops; NONE writes
     * recordings without a prefix and leaves prefixer contents untouched.
     */
    private var prefixerSelection = PrependRecordingPrefixerSelection.NONE
    /**
     * Wrapped to 0..15 by incSequenceNumber; it is independent of lastSequenceNumber, which
     * processPacket uses to check incoming packets.
     */
    var sequenceNumber = 0
        private set
    /**
     * Sequence number of the last accepted packet; -1 means none yet, which makes the NORMAL
     * branch of processPacket accept the next packet without a continuity check.
     */
    private var lastSequenceNumber: Byte = -1
    /**
     * Starts in CODEC_RESET_REQUESTED, so packets are discarded until the first codec reset
     * response arrives. Because lastCodecResetPacketCreatedTimeInMillis starts at 0, the first
     * packet that is not a response sends a reset request at once.
     */
    protected var state = ADPCMManagerState.CODEC_RESET_REQUESTED
    /**
     * Diagnostic counters read only by getStats. codecResetsSent counts gap-triggered resets from
     * NORMAL, and repeat requests while waiting are not counted. missedPackets counts detected
     * gaps rather than lost packets, and contiguousPackets counts accepted packets.
     */
    private var codecResetsSent = 0L
    private var codecResetsReceived = 0L
    private var missedPackets = 0L
    private var contiguousPackets = 0L
    /**
     * Set only by createCodecResetPacket; processPacket measures the resend dwell from this time,
     * not from sendCodecReset.
     */
    private var lastCodecResetPacketCreatedTimeInMillis: Long = 0
    /**
     * Iteration in decodePacket walks a snapshot, so callbacks may be added or removed from other
     * threads during dispatch; registering the same callback twice keeps one entry.
     */
    val streamingDataCallbacks = CopyOnWriteArraySet<EDStreamingDataCallback>()
    /**
     * When true and getSkinContact reports false, filtered ECG leads are zeroed before publishing;
     * unfiltered leads are never suppressed.
     */
    var suppressEcg = true
    /**
     * Duo-family packets carry one ECG lead before the audio bytes, and DUO_3 packets carry two
     * ECG leads after them. Both flags are fixed at construction from the constructor argument.
     */
    protected val isDuo = (device.type == EDBLEDeviceType.DUO || device.type == EDBLEDeviceType.DUO2 || device.type == EDBLEDeviceType.DUO_1_5)
    protected val isDuo3 = device.type == EDBLEDeviceType.DUO_3

    /**
     * Receives every decoded block through handleRecording; while null, decoding still runs but
     * nothing is written.
     */
    private var recordingManager: EDRecordStreamManager? = null
    /**
     * Enables the bleSaveData path in decodePacket; when false the recorder receives null for it.
     */
    internal var recordBleSaveData: Boolean = false
    /**
     * Cleared by setPrependRecordingPrefixerSelection, so the next decoded packet captures fresh
     * states while recordBleSaveData is on.
     */
    private var adpcmStates: ADPCMStates? = null

    /**
     * One-shot flag: the next decodePacket call consumes it to force an ADPCM state reload, then
     * clears it.
     */
    private var resetForMocking = false
    /**
     * Gate for decoding: handlePacket sets it when a codec reset response is handled, and nothing
     * in this class clears it apart from init. It starts false, so decoding needs one response
     * after construction unless a caller sets it.
     */
    var isRendering = false

    /**
     * True between startPrefixingForAutoRecord and stopPrefixingForAutoRecord. While true,
     * handleRecording fills the prefixers; once false, the next recording write gets their
     * contents prepended.
     */
    private var isPrefixingForAutoRecord = false
    /**
     * Rolling windows of the most recent unfiltered bytes. A CircularFifoQueue drops its oldest
     * element when full, so these keep the latest 16000 audio bytes and 2000 bytes per ECG lead.
     * They are filled on every decode and handed whole to the recorder on each write.
     */
    private val unfilteredAudioBuffer = CircularFifoQueue<Byte>(BUFFER_SIZE_IN_BYTES_UNFILTERED_AUDIO)
    private val unfilteredECGBuffer = CircularFifoQueue<Byte>(BUFFER_SIZE_IN_BYTES_UNFILTERED_ECG)
    private val unfilteredECGLead2Buffer = CircularFifoQueue<Byte>(BUFFER_SIZE_IN_BYTES_UNFILTERED_ECG)
    private val unfilteredECGLead3Buffer = CircularFifoQueue<Byte>(BUFFER_SIZE_IN_BYTES_UNFILTERED_ECG)

    /**
     * Auto-record pre-roll buffers, one per stream, filter state and good or bad selection. init
     * allocates only the good-SQI ones the device type needs; the rest stay null, and every ?.
     * call on them does nothing.
     */
    private var unfilteredAutoRecordGoodSQIAudioPrefixer: CircularFifoQueue<Byte>? = null
    private var unfilteredAutoRecordBadSQIAudioPrefixer: CircularFifoQueue<Byte>? = null
    private var filteredAutoRecordGoodSQIAudioPrefixer: CircularFifoQueue<Byte>? = null
    private var filteredAutoRecordBadSQIAudioPrefixer: CircularFifoQueue<Byte>? = null
    private var unfilteredAutoRecordGoodSQIECGPrefixer: CircularFifoQueue<Byte>? = null
    private var unfilteredAutoRecordGoodSQIECGLead2Prefixer: CircularFifoQueue<Byte>? = null
    private var unfilteredAutoRecordGoodSQIECGLead3Prefixer: CircularFifoQueue<Byte>? = null
    private var unfilteredAutoRecordBadSQIECGPrefixer: CircularFifoQueue<Byte>? = null
    private var unfilteredAutoRecordBadSQIECGLead2Prefixer: CircularFifoQueue<Byte>? = null
    private var unfilteredAutoRecordBadSQIECGLead3Prefixer: CircularFifoQueue<Byte>? = null
    private var filteredAutoRecordGoodSQIECGPrefixer: CircularFifoQueue<Byte>? = null
    private var filteredAutoRecordGoodSQIECGLead2Prefixer: CircularFifoQueue<Byte>? = null
    private var filteredAutoRecordGoodSQIECGLead3Prefixer: CircularFifoQueue<Byte>? = null
    private var filteredAutoRecordBadSQIECGPrefixer: CircularFifoQueue<Byte>? = null
    private var filteredAutoRecordBadSQIECGLead2Prefixer: CircularFifoQueue<Byte>? = null
    private var filteredAutoRecordBadSQIECGLead3Prefixer: CircularFifoQueue<Byte>? = null

    /**
     * Resolved from AudioInterface.instance on every access rather than cached.
     */
    private val audioInterface: AudioInterface
        get() = AudioInterface.instance

    /**
     * Allocates prefixers by device type: the good PCG prefixers always, good ECG lead 1 for the
     * Duo family and DUO_3, and leads 2 and 3 for DUO_3 only.
     */
    init {
        if (device.ADPCMConnectionState == EDLibCore.EDLibCoreConnectionState.NotConnected) {
            isRendering = false
        }
        // 24000 bytes each, from BUFFER_SIZE_IN_BYTES_PCG_GOOD_SQI = 2 * 4000 * 3.
        unfilteredAutoRecordGoodSQIAudioPrefixer = CircularFifoQueue(BUFFER_SIZE_IN_BYTES_PCG_GOOD_SQI)

        filteredAutoRecordGoodSQIAudioPrefixer = CircularFifoQueue(BUFFER_SIZE_IN_BYTES_PCG_GOOD_SQI)

        if (isDuo || isDuo3) {
            // 3000 bytes per ECG prefixer, from 2 * 500 * 3.
            unfilteredAutoRecordGoodSQIECGPrefixer =
                CircularFifoQueue(BUFFER_SIZE_IN_BYTES_ECG_GOOD_SQI)
            if (isDuo3) {
                unfilteredAutoRecordGoodSQIECGLead2Prefixer =
                    CircularFifoQueue(BUFFER_SIZE_IN_BYTES_ECG_GOOD_SQI)
                unfilteredAutoRecordGoodSQIECGLead3Prefixer =
                    CircularFifoQueue(BUFFER_SIZE_IN_BYTES_ECG_GOOD_SQI)
            }

            filteredAutoRecordGoodSQIECGPrefixer =
                CircularFifoQueue(BUFFER_SIZE_IN_BYTES_ECG_GOOD_SQI)
            if (isDuo3) {
                filteredAutoRecordGoodSQIECGLead2Prefixer =
                    CircularFifoQueue(BUFFER_SIZE_IN_BYTES_ECG_GOOD_SQI)
                filteredAutoRecordGoodSQIECGLead3Prefixer =
                    CircularFifoQueue(BUFFER_SIZE_IN_BYTES_ECG_GOOD_SQI)
            }
        }
    }

    /**
     * Reads return the current flow value. Writing null throws IllegalStateException, and tryEmit
     * on a MutableStateFlow does not fail, so any non-null assignment becomes the new value.
     */
    protected var streamingData: StreamingData?
        get() = _streamingDataFlow.value
    set(value) {_streamingDataFlow.tryEmit(value ?: throw IllegalStateException())}

    /**
     * Callbacks are cleared first, then the auscultation wrapper is disposed; the StateFlow keeps
     * its last value.
     */
    open fun destroy() {
        streamingDataCallbacks.clear()
        auscultationManager.dispose()
    }

    /**
     * The next packet in the NORMAL state skips the sequence check because lastSequenceNumber is
     * -1, and the next decode reloads ADPCM states, so a replayed stream can start at any sequence
     * number.
     */
    fun resetForMocking() {
        resetForMocking = true
        lastSequenceNumber = -1
    }

    /**
     * The manager is set first, then the selection, which also clears cached ADPCM states so the
     * new recording's first bleSaveData carries fresh states.
     */
    fun setRecordingManager(mgr: EDRecordStreamManager?, prefixerSelect: PrependRecordingPrefixerSelection) {
        recordingManager = mgr
        setPrependRecordingPrefixerSelection(prefixerSelect)
    }

    /**
     * Changing the selection does not touch prefixer contents; it only affects which set the next
     * non-prefixing handleRecording call prepends.
     */
    fun setPrependRecordingPrefixerSelection(prefixerSelect: PrependRecordingPrefixerSelection) {
        prefixerSelection = prefixerSelect
        adpcmStates = null
    }

    /**
     * Called when a codec reset response arrives; adopting its sequence number makes the following
     * packet expected at seqNum + 1 modulo 16.
     */
    protected fun resetADPCMCounters(sequenceNumber: Byte) {
        codecResetsReceived++
        lastSequenceNumber = sequenceNumber
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale; the output is four
     * newline-separated key=value lines.
     */
    fun getStats(): String {
        return String.format(
            Locale.ENGLISH,
            "contiguousPackets=%d\nmissedPackets=%d\ncodecResetSent=%d\ncodecResetsReceived=%d",
            contiguousPackets, missedPackets, codecResetsSent, codecResetsReceived
        )
    }

    /**
     * Both conditions count decoded packets of 64 unfiltered audio bytes (32 samples of 2 bytes).
     * The rolling window fills after 16000 / 64 = 250 packets. An active prefixing run also needs
     * the 24000-byte good PCG prefixer full, which takes 375 packets.
     */
    fun isPrefixingReady(): Boolean {
        return finishedPrefixingForAutoRecord() && finishedPrepending()
    }

    /**
     * Clearing first means a new prefixing run never mixes in data from a previous one.
     */
    fun startPrefixingForAutoRecord() {
        clearAutoRecordPrefixers()
        isPrefixingForAutoRecord = true
    }

    /**
     * Only stops collection. The prefixers keep their data until handleRecording prepends and
     * clears them under GOOD or BAD, or until prefixing starts again.
     */
    fun stopPrefixingForAutoRecord() {
        isPrefixingForAutoRecord = false
    }

    /**
     * True when not prefixing; while prefixing, true only once the good PCG prefixer has reached
     * capacity, and false if that prefixer were null.
     */
    private fun finishedPrefixingForAutoRecord(): Boolean {
        return !isPrefixingForAutoRecord || unfilteredAutoRecordGoodSQIAudioPrefixer?.isAtFullCapacity ?: false
    }

    /**
     * Only the unfiltered audio window is checked, not the ECG windows.
     */
    private fun finishedPrepending(): Boolean {
        return unfilteredAudioBuffer.isAtFullCapacity
    }

    /**
     * Null prefixers are skipped, so this works for every device type.
     */
    fun clearAutoRecordPrefixers() {
        unfilteredAutoRecordGoodSQIAudioPrefixer?.clear()
        unfilteredAutoRecordBadSQIAudioPrefixer?.clear()
        filteredAutoRecordGoodSQIAudioPrefixer?.clear()
        filteredAutoRecordBadSQIAudioPrefixer?.clear()
        unfilteredAutoRecordGoodSQIECGPrefixer?.clear()
        unfilteredAutoRecordBadSQIECGPrefixer?.clear()
        unfilteredAutoRecordGoodSQIECGLead2Prefixer?.clear()
        unfilteredAutoRecordBadSQIECGLead2Prefixer?.clear()
        unfilteredAutoRecordGoodSQIECGLead3Prefixer?.clear()
        unfilteredAutoRecordBadSQIECGLead3Prefixer?.clear()
        filteredAutoRecordGoodSQIECGPrefixer?.clear()
        filteredAutoRecordBadSQIECGPrefixer?.clear()
        filteredAutoRecordGoodSQIECGLead2Prefixer?.clear()
        filteredAutoRecordBadSQIECGLead2Prefixer?.clear()
        filteredAutoRecordGoodSQIECGLead3Prefixer?.clear()
        filteredAutoRecordBadSQIECGLead3Prefixer?.clear()
        Timber.tag(TAG).d(("cleared prefixers"))
    }

    // true as soon as any prefixer holds data
    private fun areAutoRecordPrefixersEmpty(): Boolean {
        // Each null prefixer counts as size 0. The inner chain is true only if all sixteen
        // prefixers are empty, and the negation gives the result. handleRecording uses it only to
        // decide whether to log sizes.
        return !((unfilteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0) <= 0 &&
                (unfilteredAutoRecordBadSQIAudioPrefixer?.size ?: 0) <= 0 &&
                (filteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0) <= 0 &&
                (filteredAutoRecordBadSQIAudioPrefixer?.size ?: 0) <= 0 &&
                (unfilteredAutoRecordGoodSQIECGPrefixer?.size ?: 0) <= 0 &&
                (unfilteredAutoRecordBadSQIECGPrefixer?.size ?: 0) <= 0 &&
                (unfilteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0) <= 0 &&
                (unfilteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0) <= 0 &&
                (unfilteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0) <= 0 &&
                (unfilteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0) <= 0 &&
                (filteredAutoRecordGoodSQIECGPrefixer?.size ?: 0) <= 0 &&
                (filteredAutoRecordBadSQIECGPrefixer?.size ?: 0) <= 0 &&
                (filteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0) <= 0 &&
                (filteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0) <= 0 &&
                (filteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0) <= 0 &&
                (filteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0) <= 0)
    }

    /**
     * handlePacket compares packet.bytes.size with this value and decodes only on an exact match;
     * override it to vary the length per packet.
     */
    open fun getPacketLength(packet: ADPCMPacket): Int {
        return packetLength
    }

    /**
     * Writes to the current device property and notifies its listener, if one is set.
     */
    private fun updateSignalQuality(signalQuality: EDLibCore.EDSignalQuality) {
        device.signalQuality = signalQuality
        device.ADPCMSignalQualityListener?.deviceUpdatedSignalQuality(signalQuality)
    }

    /**
     * Each call either advances the continuity check or drives codec reset recovery; other state
     * values fall through to the empty else. Example: with lastSequenceNumber 7, seqNum 9 counts
     * one missed-packet event, sends a reset carrying 7, switches to CODEC_RESET_REQUESTED and
     * drops packet 9.
     */
    protected fun processPacket(packet: ADPCMPacket, seqNum: Byte, startIndex: Int) {
        when (state) {
            ADPCMManagerState.CODEC_RESET_REQUESTED -> {
                // look for a CR packet and then continue processing packets again, otherwise resend CR packet
                if (isCodecResetResponse(packet.bytes)) {
                    // The response packet itself goes on to be decoded with a state reload, since
                    // handlePacket sets isRendering before its length check, and the manager
                    // returns to NORMAL.
                    resetADPCMCounters(seqNum)
                    handlePacket(seqNum, startIndex, packet, true)
                    state = ADPCMManagerState.NORMAL
                } else {
                    // While waiting, packets that are not responses are dropped. A new request
                    // goes out only if more than 2000 ms have passed since createCodecResetPacket
                    // last ran, and it carries the last accepted sequence number.
                    val tDeltaFromLastReset = System.currentTimeMillis() - lastCodecResetPacketCreatedTimeInMillis
                    if (tDeltaFromLastReset > CODEC_RESET_DWELL_THRESHOLD) {
                        sendCodecReset(lastSequenceNumber)
                    }
                }
            }
            ADPCMManagerState.NORMAL -> {
                if (lastSequenceNumber.toInt() == -1) {
                    // Reached after resetForMocking; the packet becomes the new baseline without a
                    // continuity check.
                    contiguousPackets++
                    lastSequenceNumber = seqNum
                    handlePacket(seqNum, startIndex, packet, false)
                    return
                }

                // A response packet is accepted whatever its sequence number and restarts the
                // expected sequence from it.
                val codecResetResponse = isCodecResetResponse(packet.bytes)
                if (codecResetResponse) {
                    // reset our internal counters to 0 if the CR response is received
                    resetADPCMCounters(seqNum)
                }
                // The gapped packet is not decoded, and the state change makes following packets
                // drop until a response arrives. Example: lastSequenceNumber 15 expects 0, so
                // receiving 3 takes this branch.
                if (!codecResetResponse && expectedSequenceNumber() != seqNum.toInt()) {
                    missedPackets++
                    sendCodecReset(lastSequenceNumber)
                    state = ADPCMManagerState.CODEC_RESET_REQUESTED
                    codecResetsSent++
                } else {
                    contiguousPackets++
                    handlePacket(seqNum, startIndex, packet, codecResetResponse)
                }
            }
            else -> {}
        }
    }

    /**
     * Signal quality is reported weak on a codec reset response and good on any other accepted
     * packet; the length and isRendering checks decide whether decoding happens.
     */
    private fun handlePacket(seqNum: Byte, startIndex: Int, packet: ADPCMPacket, codecResetResponse: Boolean) {
        if (codecResetResponse) {
            updateSignalQuality(EDLibCore.EDSignalQuality.EDSignalQualityWeak)
            isRendering = true
        } else {
            updateSignalQuality(EDLibCore.EDSignalQuality.EDSignalQualityGood)
        }
        // Updated before the decode, so the continuity check uses this packet even when it is not
        // decoded.
        lastSequenceNumber = seqNum

        // Decode the packet when decoding is supported/enabled
        val packetLength = getPacketLength(packet)
        // Logs on the 1000th, 2000th and later non-rendered packets counted over the object's
        // lifetime; the counter is never reset.
        if (!isRendering) {
            // log once every 1000 packets
            notRenderingPacketCount++
            if (notRenderingPacketCount % 1000 == 0) {
                Timber.tag(TAG).d(("ADPCM not rendering"))
            }
        }
        // A packet of the wrong length still counts for sequence tracking but produces no output.
        if (packet.bytes.size == packetLength && isRendering) {
            decodePacket(packet.bytes, startIndex, codecResetResponse)
        }
    }

    /**
     * Lifetime count of packets handled while not rendering, used only to throttle the log.
     */
    private var notRenderingPacketCount = 0

    /**
     * Wraps 15 to 0, the same modulo-16 space that expectedSequenceNumber uses.
     */
    fun incSequenceNumber() {
        sequenceNumber = ((sequenceNumber + 1) % 16)
    }

    /**
     * Reports weak signal immediately and leaves sending the request to the device; the resend
     * timer is refreshed only when createCodecResetPacket runs.
     */
    private fun sendCodecReset(seqNumber: Byte) {
        Timber.tag(TAG).d("ADPCMManager telling dependent device to send CR")
        updateSignalQuality(EDLibCore.EDSignalQuality.EDSignalQualityWeak)
        device.sendAdpcmResetFromAdpcmManager(seqNumber)
    }

    /**
     * Byte + 1 widens to Int before the modulo, so 15 gives 0 and the -1 sentinel also gives 0.
     */
    protected fun expectedSequenceNumber(): Int {
        return ((lastSequenceNumber + 1) % 16)
    }

    /**
     * Converts the chosen filtered PCG prefixer's byte count to time using the same 2 * 4000
     * factor as BUFFER_SIZE_IN_BYTES_PCG_GOOD_SQI. Example: a full 24000-byte good prefixer gives
     * 24000 / 4000 / 2 = 3.0 s, returned as 3000. BAD returns 0 while its prefixer is null.
     */
    fun getPrefixedTime(prefixSelection: PrependRecordingPrefixerSelection?): Long {
        var seconds = 0f
        when (prefixSelection) {
            PrependRecordingPrefixerSelection.GOOD -> {
                if (filteredAutoRecordGoodSQIAudioPrefixer != null) {
                    seconds = (filteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0) / 4000f / 2f
                }
            }
            PrependRecordingPrefixerSelection.BAD -> {
                if (filteredAutoRecordBadSQIAudioPrefixer != null) {
                    seconds = (filteredAutoRecordBadSQIAudioPrefixer?.size ?: 0) / 4000f / 2f
                }
            }
            PrependRecordingPrefixerSelection.NONE, null -> {}

        }
        Timber.tag(TAG).d("prefixed time : %f", seconds)
        // Truncates toward zero, so 10 bytes (0.00125 s) returns 1.
        return (seconds * 1000).toLong()
    }

    /**
     * Returns without output if the wrapper is not initialized or decodes nothing. Otherwise one
     * call yields 32 audio samples per stream and 4 samples per present ECG lead.
     */
    open fun decodePacket(packet: ByteArray, startIndex: Int, isCodecResetResponse: Boolean) {
        if (!auscultationManager.initialized) {
            // no streaming data
            return
        }

        // Layout by type: the Duo family has 2 ECG bytes at startIndex followed by 16 audio bytes.
        // DUO_3 has 16 audio bytes first, then ECG lead 1 at +16 and lead 2 at +18. Other types
        // carry audio only. arraycopy throws if the packet is shorter than a slice.
        val audioData = ByteArray(16)
        if (isDuo) {
            System.arraycopy(packet, startIndex + 2, audioData, 0, audioData.size)
        } else {
            System.arraycopy(packet, startIndex, audioData, 0, audioData.size)
        }
        // Zero-length for types without ECG, which makes every ECG array below empty and their
        // StreamingData fields null.
        val ecgData = ByteArray(
            when {
                isDuo -> 2
                isDuo3 -> 2
                else -> 0
            }
        )
        if (isDuo) {
            System.arraycopy(packet, startIndex, ecgData, 0, ecgData.size)
        } else if (isDuo3) {
            System.arraycopy(packet, startIndex + 16, ecgData, 0, ecgData.size)
        }
        // Lead 2 exists only on DUO_3; on the Duo family it stays empty, so lead 3 is empty there
        // too.
        val ecgLead2Data = ByteArray(
            when {
                isDuo3 -> 2
                else -> 0
            }
        )
        if (isDuo3) {
            System.arraycopy(packet, startIndex + 18, ecgLead2Data, 0, ecgLead2Data.size)
        }
        // the first packet after a prefixer selection carries the loaded ADPCM states, later ones the raw packet
        var bleSaveData: ByteArray? = null
        if (recordBleSaveData) {
            bleSaveData = packet
            // If getADPCMStates yields null, bleSaveData becomes null and the next decoded packet
            // tries again.
            if (adpcmStates == null) {
                adpcmStates = auscultationManager.getADPCMStates()
                bleSaveData = adpcmStates?.getLoadedArray(packet)
            }
        }
        // reset the DSP if doing mocking and always if there is a reset seq
        val reset = isCodecResetResponse || resetForMocking
        // Cleared before decoding, so the reset applies to exactly one decode call, even if that
        // call yields nothing.
        resetForMocking = false
        val decodeResult = auscultationManager.decodeAudioData(
            audioData = audioData,
            ecgData = ecgData,
            ecgData2 = ecgLead2Data,
            loadAdpcmStates = reset
        )
        // Returning here skips the callbacks, the flow, the rolling windows, recording and the
        // audio feed alike.
        if (decodeResult == 0L) {
            // nothing was decoded
            return
        }
        // read all streams
        val unfilteredAudio = ShortArray(32)
        val filteredAudio = ShortArray(32)
        // Each 2 ECG input bytes yield 4 output samples; for types without ECG these arrays are
        // empty.
        val unfilteredECG = ShortArray(ecgData.size * 2)
        val filteredECG = ShortArray(ecgData.size * 2)
        val unfilteredECGLead2 = ShortArray(ecgLead2Data.size * 2)
        val filteredECGLead2 = ShortArray(ecgLead2Data.size * 2)
        // Sized from lead 2, so lead 3 is non-empty only on DUO_3.
        val unfilteredECGLead3 = ShortArray(ecgLead2Data.size * 2)
        val filteredECGLead3 = ShortArray(ecgLead2Data.size * 2)
        val delayedAudio = ShortArray(32)
        val gestureProbabilities = FloatArray(64)
        auscultationManager.getStreamValues(
            unfilteredAudio = unfilteredAudio,
            filteredAudio = filteredAudio,
            unfilteredEcgLead1 = unfilteredECG,
            filteredEcgLead1 = filteredECG,
            unfilteredEcgLead2 = unfilteredECGLead2,
            filteredEcgLead2 = filteredECGLead2,
            delayedAudio = delayedAudio,
            upsampledAndSpeakerOptimizedAudio = gestureProbabilities
        )
        val skinContact = getSkinContact(packet)
        // Zeroing happens before lead 3 is derived, so filtered lead 3 also comes out as zeros; a
        // null result, the base default, never suppresses.
        if (skinContact == false && suppressEcg) {
            filteredECG.fill(0)
            filteredECGLead2.fill(0)
        }
        // Only a definite true or false is forwarded to the device.
        if (skinContact != null) {
            device.registerImpedanceOnBody(skinContact)
        }

        // lead 3 is lead 2 minus lead 1
        for (ic in 0 until unfilteredECGLead3.size) {
            // Short minus Short gives an Int, and toShort keeps the low 16 bits, so 30000 -
            // (-30000) = 60000 wraps to -5536.
            unfilteredECGLead3[ic] = (unfilteredECGLead2[ic] - unfilteredECG[ic]).toShort()
        }
        for (ic in 0 until filteredECGLead3.size) {
            filteredECGLead3[ic] = (filteredECGLead2[ic] - filteredECG[ic]).toShort()
        }

        // convert to byte arrays
        val unfilteredAudioBytes = ConvertUtils.shortArrayToByteArrayLittleEndian(unfilteredAudio)
        // Each sample becomes 2 little-endian bytes, so 32 audio samples give 64 bytes and 4 ECG
        // samples give 8 bytes per packet.
        val filteredAudioBytes = ConvertUtils.shortArrayToByteArrayLittleEndian(filteredAudio)
        val unfilteredECGBytes = ConvertUtils.shortArrayToByteArrayLittleEndian(unfilteredECG)
        val filteredECGBytes = ConvertUtils.shortArrayToByteArrayLittleEndian(filteredECG)
        val unfilteredECGLead2Bytes = ConvertUtils.shortArrayToByteArrayLittleEndian(unfilteredECGLead2)
        val filteredECGLead2Bytes = ConvertUtils.shortArrayToByteArrayLittleEndian(filteredECGLead2)
        val unfilteredECGLead3Bytes = ConvertUtils.shortArrayToByteArrayLittleEndian(unfilteredECGLead3)
        val filteredECGLead3Bytes = ConvertUtils.shortArrayToByteArrayLittleEndian(filteredECGLead3)

        // Construct new StreamingData with the values streamed from the Auscultation Manager
        val streamingData = StreamingData(
            filteredAudio = filteredAudio,
            filteredEcgLeadOne = if (filteredECG.isEmpty()) null else filteredECG,
            filteredEcgLeadTwo = if (filteredECGLead2.isEmpty()) null else filteredECGLead2,
            filteredEcgLeadThree = if (filteredECGLead3.isEmpty()) null else filteredECGLead3,
            filteredAudioBytes = filteredAudioBytes,
            filteredEcgLeadOneBytes = if (filteredECGBytes.isEmpty()) null else filteredECGBytes,
            filteredEcgLeadTwoBytes = if (filteredECGLead2Bytes.isEmpty()) null else filteredECGLead2Bytes,
            filteredEcgLeadThreeBytes = if (filteredECGLead3Bytes.isEmpty()) null else filteredECGLead3Bytes,
            unfilteredAudio = unfilteredAudio,
            unfilteredEcgLeadOne = if (unfilteredECG.isEmpty()) null else unfilteredECG,
            unfilteredEcgLeadTwo = if (unfilteredECGLead2.isEmpty()) null else unfilteredECGLead2,
            unfilteredEcgLeadThree = if (unfilteredECGLead3.isEmpty()) null else unfilteredECGLead3,
            unfilteredAudioBytes = unfilteredAudioBytes,
            unfilteredEcgLeadOneBytes = if (unfilteredECGBytes.isEmpty()) null else unfilteredECGBytes,
            unfilteredEcgLeadTwoBytes = if (unfilteredECGLead2Bytes.isEmpty()) null else unfilteredECGLead2Bytes,
            unfilteredEcgLeadThreeBytes = if (unfilteredECGLead3Bytes.isEmpty()) null else unfilteredECGLead3Bytes,
            delayedAudio = delayedAudio,
            delayedAudioBytes = ConvertUtils.shortArrayToByteArrayLittleEndian(delayedAudio),
            skinContact = skinContact
        )


        // send data
        for (streamingDataCallback in streamingDataCallbacks) {
            // Callbacks run synchronously on the decoding thread before the flow is updated; an
            // exception from one stops the rest of this method.
            streamingDataCallback.onStreamingData(streamingData)
        }
        // publish it on the state flow
        this.streamingData = streamingData

        // send data to recorder
        if (unfilteredAudioBytes.isNotEmpty()) {
            // Unfiltered bytes go to the rolling windows on every decode, whether or not prefixing
            // or a recorder is active.
            unfilteredAudioBytes.forEach {
                unfilteredAudioBuffer.add(it)
            }

        }
        if (unfilteredECGBytes.isNotEmpty()) {
            unfilteredECGBytes.forEach {
                unfilteredECGBuffer.add(it)
            }

        }

                if (unfilteredECGLead2Bytes.isNotEmpty()) {
                        unfilteredECGLead2Bytes.forEach {
                    unfilteredECGLead2Buffer.add(it)
                }
            }
        if (unfilteredECGLead3Bytes.isNotEmpty()) {
            unfilteredECGLead3Bytes.let {
                it.forEach {value ->
                    unfilteredECGLead3Buffer.add(value)
                }
            }
        }
        // Filtered and unfiltered streams go to the recorder path; upsampledStreamBytes is left at
        // its null default here.
        handleRecording(
            filteredStreamBytes = filteredAudioBytes,
            filteredEcgStreamBytes = filteredECGBytes,
            filteredEcgLead2StreamBytes = filteredECGLead2Bytes,
            filteredEcgLead3StreamBytes = filteredECGLead3Bytes,
            unfilteredStreamBytes = unfilteredAudioBytes,
            unfilteredEcgStreamBytes = unfilteredECGBytes,
            unfilteredEcgLead2StreamBytes = unfilteredECGLead2Bytes,
            unfilteredEcgLead3StreamBytes = unfilteredECGLead3Bytes,
            bleSaveData = bleSaveData)

        // feed filtered audio to the device, upsampled and speaker-optimized for playback
        device.feedAudio(auscultationManager.upsampledAudio)
    }

    /**
     * While prefixing, the current block is copied into both the good and bad prefixers and is
     * also written unchanged. Otherwise, under GOOD or BAD, each non-empty prefixer of that set is
     * prepended to its stream's block and all prefixers are cleared, so the pre-roll appears once
     * at the front of the next write.
     */
    protected fun handleRecording(
        filteredStreamBytes: ByteArray,
        filteredEcgStreamBytes: ByteArray,
        filteredEcgLead2StreamBytes: ByteArray,
        filteredEcgLead3StreamBytes: ByteArray,
        unfilteredStreamBytes: ByteArray,
        unfilteredEcgStreamBytes: ByteArray,
        unfilteredEcgLead2StreamBytes: ByteArray,
        unfilteredEcgLead3StreamBytes: ByteArray,
        upsampledStreamBytes: ByteArray? = null,
        bleSaveData: ByteArray? = null) {
        // Working copies start as the incoming arrays and are replaced by longer arrays only when
        // a prefix is prepended.
        var fStreamBytes = filteredStreamBytes
        var fEcgStreamBytes = filteredEcgStreamBytes
        var fEcgLead2StreamBytes = filteredEcgLead2StreamBytes
        var fEcgLead3StreamBytes = filteredEcgLead3StreamBytes
        var uStreamBytes = unfilteredStreamBytes
        var uEcgStreamBytes = unfilteredEcgStreamBytes
        var uEcgLead2StreamBytes = unfilteredEcgLead2StreamBytes
        var uEcgLead3StreamBytes = unfilteredEcgLead3StreamBytes

        // ECG prefixers are fed only on device types that have them; the bad-SQI ones stay null,
        // so those adds do nothing.
        if (isPrefixingForAutoRecord) {// store the latest data in the prefixers
            filteredStreamBytes.forEach {
                filteredAutoRecordGoodSQIAudioPrefixer?.add(it)
                filteredAutoRecordBadSQIAudioPrefixer?.add(it)
            }
            if (isDuo || isDuo3) {
                filteredEcgStreamBytes.forEach {
                    filteredAutoRecordGoodSQIECGPrefixer?.add(it)
                    filteredAutoRecordBadSQIECGPrefixer?.add(it)
                }
            }
            if (isDuo3) {
                filteredEcgLead2StreamBytes.forEach {
                    filteredAutoRecordGoodSQIECGLead2Prefixer?.add(it)
                    filteredAutoRecordBadSQIECGLead2Prefixer?.add(it)
                }
                filteredEcgLead3StreamBytes.forEach {
                    filteredAutoRecordGoodSQIECGLead3Prefixer?.add(it)
                    filteredAutoRecordBadSQIECGLead3Prefixer?.add(it)
                }
            }
            unfilteredStreamBytes.forEach {
                unfilteredAutoRecordGoodSQIAudioPrefixer?.add(it)
                unfilteredAutoRecordBadSQIAudioPrefixer?.add(it)
            }
            if (isDuo || isDuo3) {
                unfilteredEcgStreamBytes.forEach {
                    unfilteredAutoRecordGoodSQIECGPrefixer?.add(it)
                    unfilteredAutoRecordBadSQIECGPrefixer?.add(it)
                }
            }
            if (isDuo3) {
                unfilteredEcgLead2StreamBytes.forEach {
                    unfilteredAutoRecordGoodSQIECGLead2Prefixer?.add(it)
                    unfilteredAutoRecordBadSQIECGLead2Prefixer?.add(it)
                }
                unfilteredEcgLead3StreamBytes.forEach {
                    unfilteredAutoRecordGoodSQIECGLead3Prefixer?.add(it)
                    unfilteredAutoRecordBadSQIECGLead3Prefixer?.add(it)
                }
            }

        } else { // prepend the stored prefixer data
            // Runs on every non-prefixing call; once the prefixers are cleared, later calls find
            // them empty and pass blocks through unchanged.
            when (prefixerSelection) {
                PrependRecordingPrefixerSelection.GOOD -> {
                    // Size logging only; it fires when any prefixer holds data.
                    if (areAutoRecordPrefixersEmpty() && filteredAutoRecordGoodSQIAudioPrefixer != null && unfilteredAutoRecordGoodSQIAudioPrefixer != null) {
                        Timber.tag(TAG).d("filtered PCG good ${filteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0} unfiltered good ${unfilteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0}")
                        if (filteredAutoRecordGoodSQIECGPrefixer != null && unfilteredAutoRecordGoodSQIECGPrefixer != null) Timber.tag(TAG).d("filtered ECG good ${filteredAutoRecordGoodSQIECGPrefixer?.size ?: 0} unfiltered good ${unfilteredAutoRecordGoodSQIECGPrefixer?.size ?: 0}")
                        if (filteredAutoRecordGoodSQIECGLead2Prefixer != null && unfilteredAutoRecordGoodSQIECGLead2Prefixer != null) Timber.tag(TAG).d("filtered ECG lead 2 good ${filteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0} unfiltered good ${unfilteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0}")
                        if (filteredAutoRecordGoodSQIECGLead3Prefixer != null && unfilteredAutoRecordGoodSQIECGLead3Prefixer != null) Timber.tag(TAG).d("filtered ECG lead 3 good ${filteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0} unfiltered good ${unfilteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0}")
                    }
                    // Tracks whether any stream was prefixed; the prefixers are cleared only then.
                    var anyPrependData = false
                    if ((filteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d filtered PCG samples from good SQI", filteredAutoRecordGoodSQIAudioPrefixer?.size)
                        anyPrependData = true
                        // CircularFifoQueue.get(0) is the oldest element, so prefixBytes is in
                        // arrival order. Example: a full 24000-byte good PCG prefixer plus a
                        // 64-byte block gives a 24064-byte write.
                        val prefixBytes = ByteArray(filteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0)
                        for (i in 0 until (filteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0)) {
                            prefixBytes[i] = filteredAutoRecordGoodSQIAudioPrefixer!![i]
                        }
                        // The prefix is joined to the original filteredStreamBytes, not to
                        // fStreamBytes, so each stream gets at most one prefix per call.
                        fStreamBytes = ByteArray(prefixBytes.size + filteredStreamBytes.size)
                        System.arraycopy(prefixBytes, 0, fStreamBytes, 0, prefixBytes.size)
                        System.arraycopy(filteredStreamBytes, 0, fStreamBytes, prefixBytes.size, filteredStreamBytes.size)
                    }
                    if ((filteredAutoRecordGoodSQIECGPrefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d filtered ECG samples from good SQI", filteredAutoRecordGoodSQIECGPrefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(filteredAutoRecordGoodSQIECGPrefixer?.size ?: 0)
                        for (i in 0 until (filteredAutoRecordGoodSQIECGPrefixer?.size ?: 0)) {
                            prefixBytes[i] = filteredAutoRecordGoodSQIECGPrefixer!![i]
                        }
                        fEcgStreamBytes = ByteArray(prefixBytes.size + filteredEcgStreamBytes.size)
                        System.arraycopy(prefixBytes, 0, fEcgStreamBytes, 0, prefixBytes.size)
                        System.arraycopy(filteredEcgStreamBytes, 0, fEcgStreamBytes, prefixBytes.size, filteredEcgStreamBytes.size)
                    }
                    if ((filteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d filtered ECG lead 2 samples from good SQI", filteredAutoRecordGoodSQIECGLead2Prefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(filteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0)
                        for (i in 0 until (filteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0)) {
                            prefixBytes[i] = filteredAutoRecordGoodSQIECGLead2Prefixer!![i]
                        }
                        fEcgLead2StreamBytes = ByteArray(prefixBytes.size + filteredEcgLead2StreamBytes.size)
                        System.arraycopy(prefixBytes, 0, fEcgLead2StreamBytes, 0, prefixBytes.size)
                        System.arraycopy(filteredEcgLead2StreamBytes, 0, fEcgLead2StreamBytes, prefixBytes.size, filteredEcgLead2StreamBytes.size)
                    }
                    if ((filteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d filtered ECG lead 3 samples from good SQI", filteredAutoRecordGoodSQIECGLead3Prefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(filteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0)
                        for (i in 0 until (filteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0)) {
                            prefixBytes[i] = filteredAutoRecordGoodSQIECGLead3Prefixer!![i]
                        }
                        fEcgLead3StreamBytes = ByteArray(prefixBytes.size + filteredEcgLead3StreamBytes.size)
                        System.arraycopy(prefixBytes, 0, fEcgLead3StreamBytes, 0, prefixBytes.size)
                        System.arraycopy(filteredEcgLead3StreamBytes, 0, fEcgLead3StreamBytes, prefixBytes.size, filteredEcgLead3StreamBytes.size)
                    }
                    // unfiltered
                    if ((unfilteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d unfiltered PCG samples from good SQI", unfilteredAutoRecordGoodSQIAudioPrefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(unfilteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0)
                        for (i in 0 until (unfilteredAutoRecordGoodSQIAudioPrefixer?.size ?: 0)) {
                            prefixBytes[i] = unfilteredAutoRecordGoodSQIAudioPrefixer!![i]
                        }
                        uStreamBytes = ByteArray(prefixBytes.size + unfilteredStreamBytes.size)
                        System.arraycopy(prefixBytes, 0, uStreamBytes, 0, prefixBytes.size)
                        System.arraycopy(unfilteredStreamBytes, 0, uStreamBytes, prefixBytes.size, unfilteredStreamBytes.size)
                    }
                    if ((unfilteredAutoRecordGoodSQIECGPrefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d unfiltered ECG samples from good SQI", unfilteredAutoRecordGoodSQIECGPrefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(unfilteredAutoRecordGoodSQIECGPrefixer?.size ?: 0)
                        for (i in 0 until (unfilteredAutoRecordGoodSQIECGPrefixer?.size ?: 0)) {
                            prefixBytes[i] = unfilteredAutoRecordGoodSQIECGPrefixer!![i]
                        }
                        uEcgStreamBytes = ByteArray(prefixBytes.size + unfilteredEcgStreamBytes.size)
                        System.arraycopy(prefixBytes, 0, uEcgStreamBytes, 0, prefixBytes.size)
                        System.arraycopy(unfilteredEcgStreamBytes, 0, uEcgStreamBytes, prefixBytes.size, unfilteredEcgStreamBytes.size)
                    }

                    if ((unfilteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d unfiltered ECG lead 2 samples from good SQI", unfilteredAutoRecordGoodSQIECGLead2Prefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(unfilteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0)
                        for (i in 0 until (unfilteredAutoRecordGoodSQIECGLead2Prefixer?.size ?: 0)) {
                            prefixBytes[i] = unfilteredAutoRecordGoodSQIECGLead2Prefixer!![i]
                        }
                        uEcgLead2StreamBytes = ByteArray(prefixBytes.size + unfilteredEcgLead2StreamBytes.size)
                        System.arraycopy(prefixBytes, 0, uEcgLead2StreamBytes, 0, prefixBytes.size)
                        System.arraycopy(unfilteredEcgLead2StreamBytes, 0, uEcgLead2StreamBytes, prefixBytes.size, unfilteredEcgLead2StreamBytes.size)
                    }
                    if ((unfilteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d unfiltered ECG lead 3 samples from good SQI", unfilteredAutoRecordGoodSQIECGLead3Prefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(unfilteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0)
                        for (i in 0 until (unfilteredAutoRecordGoodSQIECGLead3Prefixer?.size ?: 0)) {
                            prefixBytes[i] = unfilteredAutoRecordGoodSQIECGLead3Prefixer!![i]
                        }
                        uEcgLead3StreamBytes = ByteArray(prefixBytes.size + unfilteredEcgLead3StreamBytes.size)
                        System.arraycopy(prefixBytes, 0, uEcgLead3StreamBytes, 0, prefixBytes.size)
                        System.arraycopy(unfilteredEcgLead3StreamBytes, 0, uEcgLead3StreamBytes, prefixBytes.size, unfilteredEcgLead3StreamBytes.size)
                    }

                    // Clearing every prefixer, not only the good set, keeps a later call from
                    // prepending the same data again.
                    if (anyPrependData) {
                        clearAutoRecordPrefixers()
                    }
                }

                // Same flow as GOOD, against the bad-SQI prefixers; while those are null every
                // size check sees 0 and blocks pass through unchanged.
                PrependRecordingPrefixerSelection.BAD -> {
                    if (areAutoRecordPrefixersEmpty() && filteredAutoRecordBadSQIAudioPrefixer != null && unfilteredAutoRecordBadSQIAudioPrefixer != null) {
                        Timber.tag(TAG).d("filtered PCG bad ${filteredAutoRecordBadSQIAudioPrefixer?.size ?: 0} unfiltered bad ${unfilteredAutoRecordBadSQIAudioPrefixer?.size ?: 0}")
                        if (filteredAutoRecordBadSQIECGPrefixer != null && unfilteredAutoRecordBadSQIECGPrefixer != null) Timber.tag(TAG).d("filtered ECG bad ${filteredAutoRecordBadSQIECGPrefixer?.size ?: 0} unfiltered bad ${unfilteredAutoRecordBadSQIECGPrefixer?.size ?: 0}")
                        if (filteredAutoRecordBadSQIECGLead2Prefixer != null && unfilteredAutoRecordBadSQIECGLead2Prefixer != null) Timber.tag(TAG).d("filtered ECG lead 2 bad ${filteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0} unfiltered bad ${unfilteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0}")
                        if (filteredAutoRecordBadSQIECGLead3Prefixer != null && unfilteredAutoRecordBadSQIECGLead3Prefixer != null) Timber.tag(TAG).d("filtered ECG lead 3 bad ${filteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0} unfiltered bad ${unfilteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0}")
                    }
                    var anyPrependData = false
                    // filtered
                    if ((filteredAutoRecordBadSQIAudioPrefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d filtered PCG samples from bad SQI", filteredAutoRecordBadSQIAudioPrefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(filteredAutoRecordBadSQIAudioPrefixer?.size ?: 0)
                        for (i in 0 until (filteredAutoRecordBadSQIAudioPrefixer?.size ?: 0)) {
                            prefixBytes[i] = filteredAutoRecordBadSQIAudioPrefixer!![i]
                        }
                        fStreamBytes = ByteArray(prefixBytes.size + filteredStreamBytes.size)
                        System.arraycopy(prefixBytes, 0, fStreamBytes, 0, prefixBytes.size)
                        System.arraycopy(filteredStreamBytes, 0, fStreamBytes, prefixBytes.size, filteredStreamBytes.size)
                    }
                    if ((filteredAutoRecordBadSQIECGPrefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d filtered ECG samples from bad SQI", filteredAutoRecordBadSQIECGPrefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(filteredAutoRecordBadSQIECGPrefixer?.size ?: 0)
                        for (i in 0 until (filteredAutoRecordBadSQIECGPrefixer?.size ?: 0)) {
                            prefixBytes[i] = filteredAutoRecordBadSQIECGPrefixer!![i]
                        }
                        fEcgStreamBytes = ByteArray(prefixBytes.size + filteredEcgStreamBytes.size)
                        System.arraycopy(prefixBytes, 0, fEcgStreamBytes, 0, prefixBytes.size)
                        System.arraycopy(filteredEcgStreamBytes, 0, fEcgStreamBytes, prefixBytes.size, filteredEcgStreamBytes.size)
                    }
                    if ((filteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d filtered ECG lead 2 samples from bad SQI", filteredAutoRecordBadSQIECGLead2Prefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(filteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0)
                        for (i in 0 until (filteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0)) {
                            prefixBytes[i] = filteredAutoRecordBadSQIECGLead2Prefixer!![i]
                        }

                        fEcgLead2StreamBytes = ByteArray(prefixBytes.size + filteredEcgLead2StreamBytes.size)
                        System.arraycopy(prefixBytes, 0, fEcgLead2StreamBytes, 0, prefixBytes.size)
                        System.arraycopy(filteredEcgLead2StreamBytes, 0, fEcgLead2StreamBytes, prefixBytes.size, filteredEcgLead2StreamBytes.size)
                    }
                    if ((filteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d filtered ECG lead 3 samples from bad SQI", filteredAutoRecordBadSQIECGLead3Prefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(filteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0)
                        for (i in 0 until (filteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0)) {
                            prefixBytes[i] = filteredAutoRecordBadSQIECGLead3Prefixer!![i]
                        }
                        fEcgLead3StreamBytes = ByteArray(prefixBytes.size + filteredEcgLead3StreamBytes.size)
                        System.arraycopy(prefixBytes, 0, fEcgLead3StreamBytes, 0, prefixBytes.size)
                        System.arraycopy(filteredEcgLead3StreamBytes, 0, fEcgLead3StreamBytes, prefixBytes.size, filteredEcgLead3StreamBytes.size)
                    }

                    // unfiltered
                    if ((unfilteredAutoRecordBadSQIAudioPrefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d unfiltered PCG samples from bad SQI", unfilteredAutoRecordBadSQIAudioPrefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(unfilteredAutoRecordBadSQIAudioPrefixer?.size ?: 0)
                        for (i in 0 until (unfilteredAutoRecordBadSQIAudioPrefixer?.size ?: 0)) {
                            prefixBytes[i] = unfilteredAutoRecordBadSQIAudioPrefixer!![i]
                        }
                        uStreamBytes = ByteArray(prefixBytes.size + unfilteredStreamBytes.size)
                        System.arraycopy(prefixBytes, 0, uStreamBytes, 0, prefixBytes.size)
                        System.arraycopy(unfilteredStreamBytes, 0, uStreamBytes, prefixBytes.size, unfilteredStreamBytes.size)
                    }
                    if ((unfilteredAutoRecordBadSQIECGPrefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d unfiltered ECG samples from bad SQI", unfilteredAutoRecordBadSQIECGPrefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(unfilteredAutoRecordBadSQIECGPrefixer?.size ?: 0)
                        for (i in 0 until (unfilteredAutoRecordBadSQIECGPrefixer?.size ?: 0)) {
                            prefixBytes[i] = unfilteredAutoRecordBadSQIECGPrefixer!![i]
                        }
                        uEcgStreamBytes = ByteArray(prefixBytes.size + unfilteredEcgStreamBytes.size)
                        System.arraycopy(prefixBytes, 0, uEcgStreamBytes, 0, prefixBytes.size)
                        System.arraycopy(unfilteredEcgStreamBytes, 0, uEcgStreamBytes, prefixBytes.size, unfilteredEcgStreamBytes.size)
                    }
                    if ((unfilteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d unfiltered ECG lead 2 samples from bad SQI", unfilteredAutoRecordBadSQIECGLead2Prefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(unfilteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0)
                        for (i in 0 until (unfilteredAutoRecordBadSQIECGLead2Prefixer?.size ?: 0)) {
                            prefixBytes[i] = unfilteredAutoRecordBadSQIECGLead2Prefixer!![i]
                        }
                        uEcgLead2StreamBytes = ByteArray(prefixBytes.size + unfilteredEcgLead2StreamBytes.size)
                        System.arraycopy(prefixBytes, 0, uEcgLead2StreamBytes, 0, prefixBytes.size)
                        System.arraycopy(unfilteredEcgLead2StreamBytes, 0, uEcgLead2StreamBytes, prefixBytes.size, unfilteredEcgLead2StreamBytes.size)
                    }
                    if ((unfilteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0) > 0) {
                        Timber.tag(TAG).d("prefixing %d unfiltered ECG lead 3 samples from bad SQI", unfilteredAutoRecordBadSQIECGLead3Prefixer?.size)
                        anyPrependData = true
                        val prefixBytes = ByteArray(unfilteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0)
                        for (i in 0 until (unfilteredAutoRecordBadSQIECGLead3Prefixer?.size ?: 0)) {
                            prefixBytes[i] = unfilteredAutoRecordBadSQIECGLead3Prefixer!![i]
                        }
                        uEcgLead3StreamBytes = ByteArray(prefixBytes.size + unfilteredEcgLead3StreamBytes.size)
                        System.arraycopy(prefixBytes, 0, uEcgLead3StreamBytes, 0, prefixBytes.size)
                        System.arraycopy(unfilteredEcgLead3StreamBytes, 0, uEcgLead3StreamBytes, prefixBytes.size, unfilteredEcgLead3StreamBytes.size)
                    }

                    if (anyPrependData) {
                        clearAutoRecordPrefixers()
                    }

                }

                // No prefix is written and prefixer contents are kept.
                PrependRecordingPrefixerSelection.NONE -> {}
            }
        }
        // Runs on every handleRecording call, prefixing or not. The rolling windows are passed as
        // the queue objects themselves, and the gain arguments are always null here.
        recordingManager?.writeBytes(
            audioBytesFiltered = fStreamBytes,
            ecgBytesFiltered = fEcgStreamBytes,
            ecgLead2BytesFiltered = fEcgLead2StreamBytes,
            ecgLead3BytesFiltered = fEcgLead3StreamBytes,
            audioBytesRaw = uStreamBytes,
            ecgBytesRaw = uEcgStreamBytes,
            ecgLead2BytesRaw = uEcgLead2StreamBytes,
            ecgLead3BytesRaw = uEcgLead3StreamBytes,
            upsampledAudioBytes = upsampledStreamBytes,
            unfilteredAudioBuffer = unfilteredAudioBuffer,
            unfilteredECGBuffer = unfilteredECGBuffer,
            unfilteredECGLead2Buffer = unfilteredECGLead2Buffer,
            unfilteredECGLead3Buffer = unfilteredECGLead3Buffer,
            bleSaveData = bleSaveData,
            unfilteredAudioGainsBuffer = null,
            filteredAudioGainsBuffer = null,
            audioGainsUnfiltered = null,
            audioGainsFiltered = null
        )
    }

    /**
     * Empty in this class; packets passed here are ignored unless a subclass overrides it.
     */
    open fun receivePacket(packet: ADPCMPacket) {
    }

    /**
     * Passes true to the wrapper's reset; sequence tracking and codec reset state here are
     * untouched.
     */
    fun resetFilter() {
        auscultationManager.reset(true)
    }

    open val packetAudioGain: Int
        get() = 0

    open fun getPacketECGGain(): Float {
        return 1.6f
    }

    /**
     * 0 by default; getPacketLength returns it, and handlePacket decodes only packets whose size
     * equals it.
     */
    open val packetLength: Int
        get() = 0

    /**
     * The high bit of the first byte marks a response: 0x85 is one and 0x05 is not, and an empty
     * packet never is.
     */
    open fun isCodecResetResponse(packet: ByteArray): Boolean = packet.isNotEmpty() && (packet[0].toInt() and 0x80) != 0

    /**
     * null means unknown: decodePacket then neither suppresses ECG nor reports impedance.
     */
    open fun getSkinContact(packet: ByteArray): Boolean? = null

    /**
     * The timestamp is the only state it touches here. The resend dwell in processPacket is
     * measured from it, so an override that skips super leaves the dwell measured from an older
     * time.
     */
    open fun createCodecResetPacket(packetSequenceNumber: Byte): ByteArray? {
        lastCodecResetPacketCreatedTimeInMillis = System.currentTimeMillis()
        return null
    }

    /**
     * Mains filter, hardware info and heart-rate settings go straight to the wrapper's manager,
     * with no state kept here.
     */
    fun setMainsFilterFrequency(filterFrequency: MainsFilterFrequency) {
        auscultationManager.manager.mainsFilterFrequency = filterFrequency
    }

    fun getMainsFilterFrequency(): MainsFilterFrequency = auscultationManager.manager.mainsFilterFrequency

    fun setHardwareInfo(hardwareInfo: HardwareInfo) {
        auscultationManager.manager.hardwareInfo = hardwareInfo
    }

    fun setHeartRateEnabled(enabled: Boolean) {
        auscultationManager.manager.heartRateEnabled = enabled
    }
    /**
     * ECG inversion and the reference pulse are passed through to the wrapper.
     */
    fun invertECGSignal(invertECGSignal: Boolean) = auscultationManager.invertECGSignal(invertECGSignal)

    fun isECGSignalInverted() = auscultationManager.isECGSignalInverted()

    fun render1MillivoltECGReferencePulse() = auscultationManager.render1MillivoltECGReferencePulse()

    /**
     * Fire-and-forget on the audio scope: it returns before the gain is applied, so this code
     * gives no ordering between a set and a following getAudioVolumeBoostLevel.
     */
    fun setAudioVolumeBoostLevel(volumeLevel: Float) {
        audioInterface.audioScope.launch {
            audioInterface.setDynamicGainSync(volumeLevel)
        }
    }

    /**
     * Suspends until the deferred from getDynamicGainAsync completes.
     */
    suspend fun getAudioVolumeBoostLevel(): Float {
        return audioInterface.getDynamicGainAsync().await()
    }

    /**
     * GOOD and BAD pick the prefixer set that handleRecording prepends; NONE turns prepending off.
     */
    enum class PrependRecordingPrefixerSelection {
        GOOD, BAD, NONE
    }

    companion object {
        private const val TAG = "ADPCMManager"
        /**
         * Milliseconds a waiting manager lets pass before requesting another codec reset.
         */
        private const val CODEC_RESET_DWELL_THRESHOLD = 2000L
        const val SECONDS_PREPEND_FOR_GOOD_SQI = 3
        private const val SECONDS_PREPEND_FOR_BAD_SQI = 0
        const val SECONDS_PREPEND_FOR_EAS = 2
        /**
         * Byte capacities: 2 * 4000 * 3 = 24000 for good PCG and 2 * 500 * 3 = 3000 for good ECG.
         * The bad-SQI sizes are 0, and CircularFifoQueue rejects a capacity below 1.
         */
        const val BUFFER_SIZE_IN_BYTES_PCG_GOOD_SQI = 2 * 4000 * SECONDS_PREPEND_FOR_GOOD_SQI
        const val BUFFER_SIZE_IN_BYTES_PCG_BAD_SQI = 2 * 4000 * SECONDS_PREPEND_FOR_BAD_SQI
        const val BUFFER_SIZE_IN_BYTES_ECG_GOOD_SQI = 2 * 500 * SECONDS_PREPEND_FOR_GOOD_SQI
        const val BUFFER_SIZE_IN_BYTES_ECG_BAD_SQI = 2 * 500 * SECONDS_PREPEND_FOR_BAD_SQI
        /**
         * Rolling window capacities: 2000 bytes per ECG lead is 250 packets of 8 bytes, and 16000
         * audio bytes is 250 packets of 64 bytes.
         */
        const val BUFFER_SIZE_IN_BYTES_UNFILTERED_ECG = 2000
        const val BUFFER_SIZE_IN_BYTES_UNFILTERED_AUDIO = 16000
    }
}
