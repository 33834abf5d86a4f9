/*
 * Translates the library's connection states into ECConnectionState one to one for the five named
 * states. Any other library state falls back to NOT_CONNECTED rather than failing.
 */
package com.dorsazo.ekoconnect.device.dto

import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDLibCore.EDLibCoreConnectionState

fun EDLibCore.EDLibCoreConnectionState.toECConnectionState(): ECConnectionState {
    return when (this) {
        EDLibCoreConnectionState.NotConnected -> ECConnectionState.NOT_CONNECTED
        EDLibCoreConnectionState.Connecting -> ECConnectionState.CONNECTING
        EDLibCoreConnectionState.Connected -> ECConnectionState.CONNECTED
        EDLibCoreConnectionState.UserInitiatedDisconnect -> ECConnectionState.USER_INITIATED_DISCONNECT
        EDLibCoreConnectionState.BackgroundDisconnect -> ECConnectionState.BACKGROUND_DISCONNECT
        else -> ECConnectionState.NOT_CONNECTED // Handle unknown states
    }
}
