/*
 * Tests that heart-sound samples fed to the auscultation manager produce a PCG verdict. The
 * verdict must reach a registered receiver, and the library's signal quality state must hold the
 * same values.
 */
package com.dorsazo.library

import com.dorsazo.library.LibraryTestSupport.waitUntil
import com.dorsazo.library.utils.SignalQualityAlgorithmManager
import com.dorsazo.library.utils.SignalQualityReceivers
import com.dorsazo.library.utils.getInstance
import com.pelbefen.filter.AuscultationManager
import com.pelbefen.filter.DataType
import com.pelbefen.filter.SignalQuality
import com.pelbefen.filter.SignalQualityReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

/**
 * L6: heart sound samples reach the PCG classifier, and each verdict reaches the receivers and the
 * library's signal quality state.
 */
class SignalQualityTest : LibraryTest() {

    @Test
    fun pcgSamplesAreRatedByTheClassifier() {
        LibraryTestSupport.libCore()
        // Built only for its effect of turning on the PCG classifier and leaving ECG off; the
        // instance is not kept.
        SignalQualityAlgorithmManager(enablePCG = true, enableECG = false)
        // A thread-safe list, because the receiver may add to it while waitUntil reads it.
        val updates = CopyOnWriteArrayList<Pair<DataType, SignalQuality>>()
        SignalQualityReceivers.addSignalQualityReceiver(SignalQualityReceiver { type, quality, _ -> updates += type to quality })

        // Five seconds of an 80 Hz sine with amplitude 6000 at 4000 samples a second: 20000
        // samples.
        val samples = ShortArray(4000 * 5) { (6000 * sin(2 * PI * 80 * it / 4000.0)).toInt().toShort() }
        AuscultationManager.getInstance().processAudioData(samples, null, null)
        waitUntil(10000) { updates.isNotEmpty() }

        val (type, quality) = updates.last()
        assertEquals(DataType.PCG, type)
        // The state must match the latest verdict exactly, for both the continuous value and the
        // good flag.
        assertEquals(quality.rawValue, SignalQualities.instance.pcgSQIContinuousValue, 0.0)
        assertEquals(quality.good, SignalQualities.instance.pcgGood)
    }
}
