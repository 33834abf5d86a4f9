package com.dorsazo.ekoconnect.device

/**
 * Interface for classes that want to sanitize bluetooth connections at various times.
 * */
fun interface BluetoothConnectionSanitizer {
    /**
     * Returns false when the caller should try again later, true when done or when there is
     * nothing to do.
     */
    fun sanitizeBluetoothConnections(): Boolean
}
