/*
 * Fans the library's streaming packets out to every registered stream listener and keeps the
 * latest skin contact and audio signal quality. Each packet first runs the packet-rate check, then
 * each listener receives filtered audio, three ECG leads and upsampled audio. Signal quality
 * arrives separately as a raw probability, is stored, and is emitted to audioSQIFlow as high or
 * low. The rate-check fields are unsynchronized and are shared by checkSampleRate and
 * resetMonitoring.
 */
package com.dorsazo.ekoconnect.device.service

import com.dorsazo.ekoconnect.device.dto.ECSignalQuality
import com.dorsazo.ekoconnect.eventlisteners.external.ECStreamListener
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.utils.ECLogger
import com.dorsazo.library.interfaces.EDSignalQualityConsumer
import com.dorsazo.library.models.StreamingData

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow

class ECDeviceDataService @Inject constructor(
    val ecTasker: ECTasker,
    val logger: ECLogger,
) : DeviceDataService, EDSignalQualityConsumer {

    /**
     * Concurrent key set, so listeners can be added or removed while a packet is being fanned out.
     */
    @Volatile
    private var repository: MutableSet<ECStreamListener> =
        ConcurrentHashMap.newKeySet<ECStreamListener>()

    //region SampleRateChecker
    private var t0: Long = 0
    private var tAccum: Long = 0
    private var dT: Long = 0
    private var packetCount: Long = 0
    /**
     * Rate-check window length in seconds; it starts at one and resets to one.
     */
    private var missedSeconds = 1L
    //endregion
    private var audioSQI: Float = 0.0f
    private var isOnSkin: Boolean? = null
    override var audioSQIFlow = MutableStateFlow(ECSignalQuality.unknown)

    override fun resetMonitoring() {
        dT = 0
        t0 = 0
        packetCount = 0
        tAccum = 0
        missedSeconds = 1
    }

    override fun add(listener: ECStreamListener) {
        repository.add(listener)
    }

    override fun remove(listener: ECStreamListener) {
        repository.remove(listener)
    }

    override fun removeAllListeners() {
        repository.clear()
    }

    override fun onStreamingData(data: StreamingData) {
        checkSampleRate()
        val filteredAudio = data.filteredAudio
        // Missing ECG leads become empty arrays, so listeners always receive three non-null lead
        // arrays.
        val filteredEcg = arrayOf(
            data.filteredEcgLeadOne ?: ShortArray(0),
            data.filteredEcgLeadTwo ?: ShortArray(0),
            data.filteredEcgLeadThree ?: ShortArray(0)
        )
        val upsampledAudio = data.upsampledAndSpeakerOptimizedAudioData
        isOnSkin = data.skinContact
        repository.forEach {
            it.onPacketData(filteredAudio, filteredEcg)
            it.upsampledSpeakerOptimizedAudioData(upsampledAudio)
            // Listeners hear skin contact only when the packet reports it, though isOnSkin also
            // stores a null value.
            data.skinContact?.let { skin ->
                it.didUpdateSkinContact(isOnSkin = skin)
            }
        }
    }

    override fun onSignalQualityUpdate(rawProbability: Float) {
        audioSQI = rawProbability
        audioSQIFlow.tryEmit(value = audioSQI())
    }

    override fun audioSQI(): ECSignalQuality {
        // Strictly above 0.07 is high, so 0.07 itself and the initial 0.0 both read as low; this
        // method never returns unknown.
        return if (audioSQI > AUDIO_SQI_GOOD_THRESHOLD) ECSignalQuality.high else ECSignalQuality.low
    }

    /**
     * Counts incoming packets and, once the accumulated time passes the current window,
     * logs when fewer packets than expected arrived and widens the window by one second;
     * otherwise the window is reset to one second.
     */
    private fun checkSampleRate() {
        val t1 = System.nanoTime()
        packetCount++
        dT = if (t0 == 0L) 0 else t1 - t0
        t0 = t1
        tAccum += dT

        // For example, with missedSeconds 2 the window closes after two accumulated seconds and
        // expects 250 packets. With 240 packets it logs and widens the window to 3 seconds; with
        // 260 it resets the window to 1 second.
        if (tAccum >= SECOND_IN_NANOS * missedSeconds) {
            val expectedPacketsAverage = PACKET_COUNT_PER_SECOND * missedSeconds
            if (packetCount < expectedPacketsAverage) {
                logger.debug(
                    TAG,
                    "in " + missedSeconds + " packets should be " + expectedPacketsAverage + ", but are " + packetCount + ", increasing the threshold by 1 second until 4kHz frequency is reached"
                )
                missedSeconds++
            } else {
                missedSeconds = 1
            }
            packetCount = 0
            tAccum = 0
        }
    }

    override fun skinContact(): Boolean? {
        return isOnSkin
    }

    companion object {
        const val TAG = "DeviceDataService"
        const val PACKET_COUNT_PER_SECOND = 125
        val SECOND_IN_NANOS =
            TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS) // 1000000000
        const val AUDIO_SQI_GOOD_THRESHOLD = 0.07f
    }

}
