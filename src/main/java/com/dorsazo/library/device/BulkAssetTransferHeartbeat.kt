/*
 * Reports a true heartbeat to the optional callback, if supplied.
 */
package com.dorsazo.library.device

suspend fun EDDevice.bulkAssetTransferHeartbeat(heartbeat: ((Boolean)->Unit)? = null) {
    heartbeat?.invoke(true)
}
