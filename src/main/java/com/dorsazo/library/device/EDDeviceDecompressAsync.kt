/*
 * Unpacks a zip stream into a freshly emptied directory. It returns the output directory's
 * absolute path joined with the relative path that unzip returns. Any existing output is deleted
 * first. Entries whose names start with _ or ., or contain /_ or /., are excluded. Each progress
 * callback from the decompressor posts a false heartbeat on the main dispatcher.
 */
package com.dorsazo.library.device

import android.util.Log
import com.dorsazo.library.utils.ZipDecompressor
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun EDDevice.Companion.decompressAsync(
    outputDirectory: String,
    zipInputStream: FileInputStream,
    heartbeat: ((Boolean) -> Unit)? = null,
): String {
    val heartbeatScope = CoroutineScope(Dispatchers.Main.immediate)
    val file = File(outputDirectory)
    if (file.exists()) {
        file.deleteRecursively()
    }

    val excluded = listOf<(String) -> Boolean>(
        { name -> name.startsWith("_") },
        { name -> name.startsWith(".") },
        { name -> name.contains("/_") },
        { name -> name.contains("/.") }
    )
    val extensions = listOf("bmp")
    Log.v("EDDevice", "decompressing to ${file.absolutePath}")
    val zipDecompressor = ZipDecompressor(zipInputStream, file.absolutePath)
    val filePath = zipDecompressor.unzip(excluded, extensions, true) {
        heartbeatScope.launch { heartbeat?.invoke(false) }
    }
    // With output /a and an unzip result b.bmp, this returns /a/b.bmp.
    return file.absolutePath + "/" + filePath

}
