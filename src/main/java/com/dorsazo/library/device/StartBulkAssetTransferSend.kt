/*
 * Wraps the files as assets and starts sending them. Returns null when there is no asset manager.
 */
package com.dorsazo.library.device

import com.dorsazo.library.EDAssetTransferManager
import java.io.File

fun EDDevice.startBulkAssetTransferSend(validAssets: List<File>): Boolean? {
    return assetManager?.startSend(
        EDAssetTransferManager.Asset.fromFiles(validAssets)
    )
}
