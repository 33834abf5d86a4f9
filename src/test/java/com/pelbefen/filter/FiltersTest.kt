/*
 * Tests the filter package's codecs, filters and recorders on synthetic signals. The tone helper
 * builds sines, and through feeds every sample, in order, into one stateful filter. settledRms and
 * amplitude measure only the second half of the result, so start-up transients are ignored.
 * amplitude correlates that half with a sine and a cosine at one frequency and returns the peak
 * amplitude of that component. Where a test needs a fresh filter for each signal, it builds a new
 * one or calls reset.
 */
package com.pelbefen.filter

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class FiltersTest {

    /**
     * Sample i is amplitude·sin(2π·frequency·i/samplingRate); for example, 100 Hz at 4000 samples
     * a second completes one cycle every 40 samples.
     */
    private fun tone(frequency: Double, samplingRate: Int, count: Int, amplitude: Double) =
        DoubleArray(count) { amplitude * sin(2 * PI * frequency * it / samplingRate) }

    /** RMS of the last half of a signal, after the filter has settled. */
    private fun settledRms(signal: DoubleArray): Double {
        val tail = signal.copyOfRange(signal.size / 2, signal.size)
        return sqrt(tail.sumOf { it * it } / tail.size)
    }

    /**
     * The filter keeps state from sample to sample, so the outputs depend on earlier inputs and
     * one instance must not be reused across unrelated signals.
     */
    private fun DoubleArray.through(process: (Double) -> Double) = DoubleArray(size) { process(this[it]) }

    /** Amplitude of the [frequency] component in the last half of a signal. */
    private fun amplitude(signal: DoubleArray, frequency: Double, samplingRate: Int): Double {
        val tail = signal.indices.drop(signal.size / 2)
        val re = tail.sumOf { signal[it] * sin(2 * PI * frequency * it / samplingRate) }
        val im = tail.sumOf { signal[it] * cos(2 * PI * frequency * it / samplingRate) }
        // For a tone of amplitude A over n samples, re is about A·n/2 and im about 0, so
        // 2·(A·n/2)/n gives back A.
        return 2 * sqrt(re * re + im * im) / tail.size
    }

    @Test
    fun auscultationStreamDecodesDevicePacketsAndFiltersMainsHumFromEcg() {
        // As a device sends them: ADPCM packets of 80 audio and 10 ECG samples, 10 s (the ECG filters
        // give nothing for their first 2 s). The ECG is a slow wave with mains hum.
        val audio = tone(150.0, Constants.SAMPLING_RATE_AUDIO, 40000, 3000.0)
        // 5000 ECG samples against 40000 audio samples: eight audio samples to each ECG sample, or
        // 10 and 80 in each of the 500 packets.
        val wave = tone(5.0, Constants.SAMPLING_RATE_ECG, 5000, 1000.0)
        val hum = tone(60.0, Constants.SAMPLING_RATE_ECG, 5000, 2000.0)
        val audioEncoder = ADPCM()
        val ecgEncoder = ADPCM()
        val manager = AuscultationManager()
        manager.mainsFilterFrequency = MainsFilterFrequency.SIXTY

        val output = (0 until 500).flatMap { packet ->
            val audioPacket = ShortArray(80) { audio[packet * 80 + it].toInt().toShort() }
            val ecgPacket = ShortArray(10) { (wave[packet * 10 + it] + hum[packet * 10 + it]).toInt().toShort() }
            // The last argument is true only for the first packet.
            manager.decodeAudioData(
                audioEncoder.encodeBuffer(audioPacket), ecgEncoder.encodeBuffer(ecgPacket), null, packet == 0
            ).toList()
        }

        // The output holds one element for every audio sample.
        assertEquals(40000, output.size)
        // Every 8th element is taken to give one ECG sample per ECG input.
        val ecgOut = output.filterIndexed { i, _ -> i % 8 == 0 }
        val unfilteredEcg = ecgOut.map { it.unfilteredChannelData.ecgSample.int16Value.toDouble() }.toDoubleArray()
        val filteredEcg = ecgOut.map { it.filteredChannelData.ecgSample.int16Value.toDouble() }.toDoubleArray()
        val rate = Constants.SAMPLING_RATE_ECG
        // The unfiltered hum must stay near its input amplitude of 2000 after coding; amplitude
        // measures only the last 5 s, well after the filters' first 2 s.
        assertTrue(amplitude(unfilteredEcg, 60.0, rate) > 1500)
        // The filter must cut the hum to under 5% of the unfiltered hum, while the 5 Hz wave keeps
        // more than half.
        assertTrue(amplitude(filteredEcg, 60.0, rate) < 0.05 * amplitude(unfilteredEcg, 60.0, rate))
        assertTrue(amplitude(filteredEcg, 5.0, rate) > 0.5 * amplitude(unfilteredEcg, 5.0, rate))
        val filteredAudio = output.map { it.filteredChannelData.audioSample.int16Value.toDouble() }.toDoubleArray()
        assertTrue(settledRms(filteredAudio) > 0)
    }

    @Test
    fun adpcmDecodesWhatItEncodedAndCarriesStateAcrossBuffers() {
        // 400 samples of a 100 Hz tone with amplitude 8000 at 4000 samples a second.
        val signal = tone(100.0, 4000, 400, 8000.0).map { it.toInt().toShort() }.toShortArray()
        val encoder = ADPCM()
        val codes = encoder.encodeBuffer(signal.copyOfRange(0, 200)) + encoder.encodeBuffer(signal.copyOfRange(200, 400))
        // 400 samples become 200 codes, so each code element carries two samples.
        assertEquals(200, codes.size)

        val decoder = ADPCM()
        val decoded = decoder.decodeBuffer(codes)
        // After decoding everything, the decoder's predictor and step index equal the encoder's,
        // so the state carried across the two encoded buffers.
        assertEquals(encoder.getPredictedSample(), decoder.getPredictedSample())
        assertEquals(encoder.getStepSizeIndex(), decoder.getStepSizeIndex())
        // After the step size has adapted, the decoded signal follows the input closely.
        val error = (100 until 400).maxOf { abs(decoded[it] - signal[it]) }
        assertTrue("error $error", error < 800)

        // The shared codec of the manager must be reset between unrelated buffers.
        AuscultationManager.adpcmReset()
        // The manager's codec is shared, so without a reset the second decode would start from the
        // state the first one left.
        val first = AuscultationManager.adpcmDecode(codes)
        AuscultationManager.adpcmReset()
        assertArrayEquals(first, AuscultationManager.adpcmDecode(codes))
    }

    @Test
    fun butterworthFiltersPassTheirBandAndDampTheOther() {
        // One second of each tone at 4000 samples a second, on either side of the 200 Hz cutoff.
        val low = tone(50.0, 4000, 4000, 1000.0)
        val high = tone(800.0, 4000, 4000, 1000.0)

        // Factories, so each signal is filtered by a new filter with no state from an earlier run.
        val lowPass = { EighthOrderLowPassButterworthFilter(4000, 200) }
        assertTrue(settledRms(low.through(lowPass()::processSample)) > 0.95 * settledRms(low))
        assertTrue(settledRms(high.through(lowPass()::processSample)) < 0.01 * settledRms(high))

        val highPass = { EighthOrderHighPassButterworthFilter(4000, 200) }
        assertTrue(settledRms(high.through(highPass()::processSample)) > 0.95 * settledRms(high))
        assertTrue(settledRms(low.through(highPass()::processSample)) < 0.01 * settledRms(low))

        // One section is -3 dB at its cutoff.
        val atCutoff = tone(200.0, 4000, 4000, 1000.0)
        val ratio = settledRms(atCutoff.through(SecondOrderLowPassButterworthFilter(4000, 200)::processSample)) / settledRms(atCutoff)
        // 1/√2 is about 0.707, the -3 dB amplitude ratio.
        assertEquals(1 / sqrt(2.0), ratio, 0.01)
    }

    @Test
    fun mainsFilterRemovesTheChosenMainsFrequencyOnly() {
        // A 10 Hz wave at 500 samples a second over 4 s, far below either mains frequency.
        val signal = tone(10.0, 500, 2000, 1000.0)
        for ((frequency, hz) in listOf(MainsFilterFrequency.SIXTY to 60.0, MainsFilterFrequency.FIFTY to 50.0)) {
            val filter = MainsFilter().apply { this.frequency = frequency }
            val hum = tone(hz, 500, 2000, 1000.0)
            assertTrue("$hz Hz", settledRms(hum.through(filter::processSample)) < 0.05 * settledRms(hum))
            // The reset clears the state left by the hum before the wanted signal is filtered.
            filter.reset()
            assertTrue(settledRms(signal.through(filter::processSample)) > 0.9 * settledRms(signal))
        }
        // The 60 Hz filter leaves 50 Hz hum in place.
        val fifty = tone(50.0, 500, 2000, 1000.0)
        assertTrue(settledRms(fifty.through(MainsFilter()::processSample)) > 0.5 * settledRms(fifty))
    }

    @Test
    fun ecgSmoothingKeepsTheWaveAndRemovesQrsSpikes() {
        // Savitzky-Golay reproduces a quadratic exactly, 30 samples late.
        val savGol = SavGolFilter()
        // The quadratic is 0.01·i²; for example, sample 120 is 144.
        val quadratic = DoubleArray(200) { 0.01 * it * it }
        val smoothed = quadratic.through(savGol::processSample)
        // The output at 150 equals the input at 120, which is 30 samples earlier.
        assertEquals(quadratic[150 - 30], smoothed[150], 1e-6)

        // The QRS remover outputs its input 60 samples late, with the reported complex replaced by a line.
        val remover = QRSComplexRemover(60, 15, 44)
        // A single spike of 5000 at sample 100 on a constant 10.
        val ecg = DoubleArray(300) { if (it == 100) 5000.0 else 10.0 }
        val out = DoubleArray(300) { remover.processSample(ecg[it], it == 100) }
        // With the 60-sample delay, out[110] is input 50, before the spike; out[160] is the spike
        // itself, which is replaced by the baseline; and out[250] is input 190, after it.
        assertEquals(10.0, out[60 + 50], 1e-9)
        assertEquals(10.0, out[160], 1e-9)
        assertEquals(10.0, out[250], 1e-9)
    }

    @Test
    fun wavRecordingKeepsEverySampleUntilItsDurationIsFull() {
        val recorder = WAVFileRecorder()
        recorder.startNewRecordingSession(500, 1)
        // Samples run from -25000 to 24900 in steps of 100, all within the Short range.
        val samples = ShortArray(500) { (it * 100 - 25000).toShort() }
        val full = samples.map { recorder.recordSample(it) }
        // recordSample returns true exactly once, and that is on the 500th sample, which fills the
        // one-second duration.
        assertEquals(listOf(true), full.filter { it })
        assertTrue(full.last())
        val file = recorder.recordingFile
        assertTrue(file.isFileFormatValid())
        // Every sample reads back unchanged from the file.
        assertArrayEquals(IntArray(500) { samples[it].toInt() }, IntArray(500) { file.getSample(it) })
        assertEquals(1.0, recorder.recordingStatus.durationOfRecordedData, 1e-9)
    }

    @Test
    fun auscultationRecordingThatReachesItsMaximumDurationReportsOnceAndCompletes() {
        val recorder = AuscultationRecorder()
        var completions = 0
        recorder.startRecordingData(1, object : AuscultationRecordingCompletedCallback {
            override fun onAuscultationRecordingCompleted() { completions++ }
        })
        // 1.5 s of stream data: audio at 4 kHz with an ECG sample on every 8th audio sample.
        repeat(6000) { i ->
            recorder.recordStreamData(AuscultationStreamData().apply {
                val sample = { AuscultationSample().apply { int16Value = (i % 50 * 100).toShort() } }
                unfilteredChannelData.audioSample = sample()
                filteredChannelData.audioSample = sample()
                if (i % 8 == 0) {
                    unfilteredChannelData.ecgSample = sample()
                    filteredChannelData.ecgSample = sample()
                }
            })
        }
        // The callback fires once when the maximum is reached, even though samples keep arriving
        // afterwards.
        assertEquals(1, completions)
        recorder.completeRecordingData()
        // Completing the recording after the maximum does not report again.
        assertEquals(1, completions)
        assertTrue(recorder.recordingDataExistsForChannel(AuscultationFilterChannel.UPSAMPLED_AND_SPEAKER_OPTIMIZED))
    }

    @Test
    fun ecgThatCrossesItsLimitAgainWithinTheWindowIsReportedAsNoise() {
        val filter = ECGNoiseFilter(800)
        // 100 quiet samples give the filter a baseline before the noisy run.
        repeat(100) { filter.detectNoise(0.0) }
        // Over the limit, back, and over it again, then 27 quiet samples end the 30-sample window.
        val noisy = listOf(40000.0, 0.0, 40000.0) + List(27) { 0.0 }
        // Only the result for the last sample, at the end of the 30-sample window, is checked.
        assertTrue(noisy.map(filter::detectNoise).last())
    }

    @Test
    fun anAudioOnlyStreamCopiesNoEcgIntoItsDelayedAudioChannel() {
        // One packet of 80 silent audio samples with no ECG input.
        val data = AuscultationManager().decodeAudioData(ADPCM().encodeBuffer(ShortArray(80)), null, null, true)
        assertFalse(data.first().delayedAudioFilteredECGData.isECGSampleAvailable)
    }

    @Test
    fun aDeletedAuscultationRecordingLeavesNoData() {
        val recorder = AuscultationRecorder()
        recorder.startRecordingData(1, object : AuscultationRecordingCompletedCallback {
            override fun onAuscultationRecordingCompleted() {}
        })
        // 400 samples with audio only, no ECG.
        repeat(400) { i ->
            recorder.recordStreamData(AuscultationStreamData().apply {
                unfilteredChannelData.audioSample = AuscultationSample().apply { int16Value = (i * 50).toShort() }
                filteredChannelData.audioSample = AuscultationSample().apply { int16Value = (i * 50).toShort() }
            })
        }
        recorder.completeRecordingData()
        assertTrue(recorder.recordingDataExistsForChannel(AuscultationFilterChannel.FILTERED))
        recorder.deleteRecordingData()
        // After the deletion, no channel in the enum reports data.
        AuscultationFilterChannel.values().forEach { assertFalse("$it", recorder.recordingDataExistsForChannel(it)) }
    }

    @Test
    fun aResetLowPassFilterStillPassesItsBandWhenTheModeChanges() {
        // Built for BELL, then reset and changed to DIAPHRAGM.
        val filter = BiquadLowPassFilter(Constants.SAMPLING_RATE_AUDIO, AudioEqualizationMode.BELL)
        filter.reset()
        filter.update(AudioEqualizationMode.DIAPHRAGM)
        val passed = tone(100.0, Constants.SAMPLING_RATE_AUDIO, 4000, 1000.0).through(filter::processSample)
        // A 1000-amplitude sine has an RMS of about 707, so more than 500 means the 100 Hz tone
        // mostly passes.
        assertTrue(settledRms(passed) > 500)
    }
}
