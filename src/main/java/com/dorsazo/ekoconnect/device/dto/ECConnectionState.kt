package com.dorsazo.ekoconnect.device.dto

/**
 * Represents the current connection state of the device.
 * This connection state is handled automatically by the SDK, so it's up to the client
 * to simply check if the user is in connected state.
 */

enum class ECConnectionState {
    /**
     * No BLE peripheral is connected.
     */
    NOT_CONNECTED,

    /*Denotes that the SDK is in process of establishing connection to a BLE peripheral.*/
    CONNECTING,

    /* Denotes that there is currently a connected BLE peripheral with the SDK.*/
    CONNECTED,

    /**
     * Disconnects are reported separately from NOT_CONNECTED, so callers can tell one the user
     * asked for from one that happened in the background.
     */
    USER_INITIATED_DISCONNECT,// User Initiated Disconnect
    BACKGROUND_DISCONNECT,// Background Disconnect
}
