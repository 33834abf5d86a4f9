package com.pelbefen.filter

/**
 * interface listener for receiving Signal Quality info as it's computed
 */
fun interface SignalQualityReceiver {
    /**
     * Called only for freshly computed values, after the per-sample result callback.
     */
    fun onSignalQualityUpdate(type: DataType, signalQuality: SignalQuality, lead: Int)
}
