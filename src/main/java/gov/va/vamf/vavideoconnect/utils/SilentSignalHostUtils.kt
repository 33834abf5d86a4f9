/*
 * Lookup, merge and clear helpers for SilentSignalHost: update compares an incoming list with the
 * stored one session by session, reports the transitions, then replaces the stored list.
 */
package gov.va.vamf.vavideoconnect.utils

import gov.va.vamf.vavideoconnect.data.model.SilentSignal

/**
 * Returns the first SilentSignal associated with the session ID or null
 */
fun SilentSignalHost.find(sessionId: String): SilentSignal? {
    signals.forEach {
        if (it.sessionId == sessionId) return it
    }

    return null
}

/**
 * Update current signals with provided update.
 */
fun SilentSignalHost.update(update: List<SilentSignal>): SignalStateChange {
    val change = SignalStateChange().apply {
        update.forEach { signal ->
            val current = find(signal.sessionId) ?: SilentSignal(
                signal.sessionId,
                silentSignal = false
            )
            isActive = isActive || signal.silentSignal
            if (current.silentSignal != signal.silentSignal) {
                if (signal.silentSignal) {
                    hasActivation = true
                } else {
                    hasDeactivation = true
                }
            }
        }
    }
    // Sessions absent from update are dropped without being reported as deactivated.
    signals = update

    return change
}

fun SilentSignalHost.reset() {
    signals = listOf()
}
