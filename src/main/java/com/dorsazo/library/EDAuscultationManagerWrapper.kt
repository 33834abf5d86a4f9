package com.dorsazo.library

import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.models.ADPCMStates
import com.dorsazo.library.utils.getInstance
import com.pelbefen.filter.AuscultationManager
import com.pelbefen.filter.AuscultationStreamData

/**
 * A device's access to the auscultation filters: ADPCM decoding, audio and ECG filtering and ECG
 * settings. It works on the library's shared Kotlin [AuscultationManager], the same
 * one whose equalization and signal-quality settings the device and its classifiers set, in place
 * of the native manager behind jni/, whose library cannot be loaded.
 */
class EDAuscultationManagerWrapper(private val device: EDDevice) {

    internal val manager: AuscultationManager = AuscultationManager.getInstance()

    /** False once disposed; a disposed wrapper decodes nothing. */
    var initialized = true
        private set

    /** The stream data of the last decoded packet, one entry per audio sample. */
    private var streamData: Array<AuscultationStreamData> = emptyArray()

    /** The last decoded packet's audio upsampled to 8 kHz and optimized for the speaker. */
    val upsampledAudio: ShortArray
        get() = ShortArray(streamData.size * 2) { streamData[it / 2].upsampledAndSpeakerOptimizedChannelData[it % 2].audioSample.int16Value }

    /** The live decoder states of the audio and both ECG leads. */
    val adpcmStates: ADPCMStates
        get() = ADPCMStates(manager.pcgState, manager.ecgState, manager.ecgState2)

    fun dispose() {
        initialized = false
        streamData = emptyArray()
    }

    /**
     * Decodes one packet's ADPCM bytes and runs the samples through the filters. ECG bytes may be
     * empty; when present, each ECG sample goes with 8 audio samples. loadAdpcmStates starts the
     * decoders from their reset state, as after a codec reset. Returns the number of audio samples
     * decoded, 0 when disposed.
     */
    fun decodeAudioData(audioData: ByteArray, ecgData: ByteArray, ecgData2: ByteArray, loadAdpcmStates: Boolean): Long {
        if (!initialized) return 0
        streamData = manager.decodeAudioData(audioData, ecgData, ecgData2, loadAdpcmStates)
        return streamData.size.toLong()
    }

    /**
     * Copies the last decoded packet into the arrays: audio per sample, ECG per ECG sample. The
     * device has no accelerometer or gesture model here, so those arrays are left as they are.
     */
    fun getStreamValues(
        unfilteredAudio: ShortArray,
        filteredAudio: ShortArray,
        unfilteredEcg: ShortArray,
        filteredEcg: ShortArray,
        unfilteredEcg2: ShortArray,
        filteredEcg2: ShortArray,
        accelerometerIn: ShortArray,
        modelOut: FloatArray
    ) {
        var ecgIndex = 0
        streamData.forEachIndexed { index, data ->
            if (index < unfilteredAudio.size) unfilteredAudio[index] = data.unfilteredChannelData.audioSample.int16Value
            if (index < filteredAudio.size) filteredAudio[index] = data.filteredChannelData.audioSample.int16Value
            if (data.filteredChannelData.isECGSampleAvailable) {
                if (ecgIndex < unfilteredEcg.size) unfilteredEcg[ecgIndex] = data.unfilteredChannelData.ecgSample.int16Value
                if (ecgIndex < filteredEcg.size) filteredEcg[ecgIndex] = data.filteredChannelData.ecgSample.int16Value
                if (ecgIndex < unfilteredEcg2.size) unfilteredEcg2[ecgIndex] = data.unfilteredChannelData.ecgSampleLead2.int16Value
                if (ecgIndex < filteredEcg2.size) filteredEcg2[ecgIndex] = data.filteredChannelData.ecgSampleLead2.int16Value
                ecgIndex++
            }
        }
    }

    fun reset(resetSignalQualityCalculator: Boolean) {
        manager.reset(resetSignalQualityCalculator)
    }

    fun invertECGSignal(invertECGSignal: Boolean) {
        manager.invertECGSignal = invertECGSignal
    }

    fun isECGSignalInverted(): Boolean = manager.invertECGSignal

    fun render1MillivoltECGReferencePulse() {
        manager.render1MillivoltECGReferencePulse()
    }
}
