/*
 * Reports a false heartbeat to the optional callback, if supplied.
 */
package com.dorsazo.library.device

suspend fun EDDevice.bulkAssetTransferPathHeartbeat(heartbeat: ((Boolean)->Unit)? = null) {
    heartbeat?.invoke(false)
}
