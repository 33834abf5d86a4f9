/*
 * Fans out signal-quality updates from AuscultationManager to any number of listeners and mirrors
 * the latest values into the SignalQualities singleton. One internal receiver is installed in
 * AuscultationManager's audio, ECG and ECG lead-2 slots, but only in slots that are empty, so a
 * receiver set elsewhere stays in place. Each update first stores the index, raw value and good
 * flag for its type and lead, then forwards the update to every registered listener.
 */
package com.dorsazo.library.utils

import com.dorsazo.library.SignalQualities
import com.pelbefen.filter.AuscultationManager
import com.pelbefen.filter.DataType
import com.pelbefen.filter.SignalQualityReceiver
import java.util.concurrent.CopyOnWriteArrayList

object SignalQualityReceivers {
    private val signalQualities = SignalQualities.instance
    
    /**
     * A copy-on-write list lets listeners be added or removed while an update loop runs; the loop
     * iterates over a snapshot.
     */
    private val signalQualityReceivers = CopyOnWriteArrayList<SignalQualityReceiver>()
    
    fun addSignalQualityReceiver(receiver: SignalQualityReceiver) {
        checkManagerReceivers()
        signalQualityReceivers.add(receiver)
    }
    
    /**
     * Slots are re-checked only while listeners remain. Removing the last listener does not clear
     * the manager's receiver, so values keep being mirrored into SignalQualities.
     */
    fun removeSignalQualityReceiver(receiver: SignalQualityReceiver) {
        signalQualityReceivers.remove(receiver)
        if (signalQualityReceivers.isNotEmpty()) checkManagerReceivers()
    }
    
    private val signalQualityReceiver =
        SignalQualityReceiver { type, signalQuality, lead ->
            when (type) {
                // ECG updates with a lead other than 1 or 2 change no stored value but are still
                // forwarded to the listeners.
                DataType.ECG -> if (lead == 1) {
                    signalQualities.ecgSQIIndex = signalQuality.index
                    signalQualities.ecgSQIValue = signalQuality.rawValue
                    signalQualities.ecgGood = signalQuality.good
                } else if (lead == 2) {
                    signalQualities.ecgLead2SQIIndex = signalQuality.index
                    signalQualities.ecgLead2SQIValue = signalQuality.rawValue
                    signalQualities.ecgLead2Good = signalQuality.good
                }
                
                DataType.PCG -> {
                    signalQualities.pcgSQIIndex = signalQuality.index
                    signalQualities.pcgSQIContinuousValue = signalQuality.rawValue
                    signalQualities.pcgGood = signalQuality.good
                }
            }
            
            for (receiver in signalQualityReceivers) {
                receiver.onSignalQualityUpdate(type, signalQuality, lead)
            }
        }
    
    /**
     * Runs on every add, so a slot that has been cleared elsewhere gets the shared receiver back
     * the next time a listener is added.
     */
    private fun checkManagerReceivers() {
        val auscultationManager = AuscultationManager.getInstance()
        if (auscultationManager.audioSignalQualityReceiver == null) auscultationManager.audioSignalQualityReceiver =
            signalQualityReceiver
        if (auscultationManager.ecgSignalQualityReceiver == null) auscultationManager.ecgSignalQualityReceiver =
            signalQualityReceiver
        if (auscultationManager.ecgLead2SignalQualityReceiver == null) auscultationManager.ecgLead2SignalQualityReceiver =
            signalQualityReceiver
    }
}
