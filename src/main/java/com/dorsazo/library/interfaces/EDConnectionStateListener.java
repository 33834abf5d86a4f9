package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDLibCore;

/**
 * Delivers the new EDLibCore state each time a change is detected.
 */
@Deprecated
public interface EDConnectionStateListener {
    /**
     * Provides information about the current EDLibCore connection status. This should be called when a change in the state of the EDLibCore
     * connection is detected.
     *
     * @param state the new EDLibCore connection state.
     */
    void onConnectionStateChanged(EDLibCore.EDLibCoreConnectionState state);
}
