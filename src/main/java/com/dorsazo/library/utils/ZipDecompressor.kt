/*
 * Extracts a zip stream into a destination directory that is created at construction. unzip reads
 * entries in order and skips those matched by an exclusion rule, those that resolve outside the
 * destination and, when extensions are given, files without a listed extension. The first
 * directory entry is treated as the root: it is wiped, recreated, and its name is returned. The
 * zip stream is closed on exit whether extraction succeeds or fails.
 */
package com.dorsazo.library.utils

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

class ZipDecompressor(private val zipFileInputStream: FileInputStream, destination: String) {
    /**
     * A trailing slash is added so that concatenating entry names forms paths, e.g. "out" becomes
     * "out/".
     */
    private val _destination: String = if (destination.endsWith("/")) destination else "$destination/"

    companion object {
        private const val TAG = "ZipDecompressor"
    }

    init {
        ensureDirectory(_destination)
    }

    fun unzip(exclusionRules: List<(String) -> Boolean>?,
              extensions : List<String>?,
              close: Boolean,
              heartbeat:(() -> Unit)? = null): String {

        var rootDirectory: String? = null
        val inZipStream = ZipInputStream(zipFileInputStream)
        try {
            entries@ while (true) {
                val ze = inZipStream.nextEntry ?: break

                for (rule in exclusionRules ?: listOf()) {
                    if (rule(ze.name)) {
                        continue@entries
                    }
                }

                // Skip entries that would be written outside the destination directory
                val destinationRoot = File(_destination).canonicalPath + File.separator
                // Both sides are canonical and the root ends with a separator, so "../x" or a
                // sibling such as "out2" fails the prefix test.
                if (!File(_destination + ze.name).canonicalPath.startsWith(destinationRoot)) {
                    continue@entries
                }

                // create directory if directory entry.
                if (ze.isDirectory) {
                    // Only the first directory entry becomes root; an archive without directory
                    // entries returns an empty string.
                    val isRoot = rootDirectory == null
                    if (isRoot) {
                        rootDirectory = ze.name
                    }
                    Log.v(TAG, "Creating directory " + ze.name)
                    ensureDirectory(ze.name, isRoot)
                } else {

                    // Only extract files with one of the given extensions, if any are given
                    if (extensions != null && extensions.none { ze.name.endsWith(".$it") }) {
                        // An empty extensions list skips every file, because none is true for an
                        // empty list.
                        continue@entries
                    }

                    Log.v(TAG, "Unzipping " + ze.name)

                    // Extract compressed files from zipped folders
                    File(_destination + ze.name).parentFile?.mkdirs()
                    val outFileStream = FileOutputStream(_destination + ze.name)
                    try {
                        // Copies byte by byte until read returns -1 at the end of the current
                        // entry; an existing file at that path is overwritten.
                        var data = inZipStream.read()
                        while (data != -1) {
                            outFileStream.write(data)
                            data = inZipStream.read()
                        }
                        inZipStream.closeEntry()
                    } finally {
                        outFileStream.close()
                    }

                }
                // Runs once per extracted directory or file; skipped entries do not trigger it.
                heartbeat?.invoke()
            } // while
        } catch (e: Exception) {
            // Errors are logged and thrown on, so a partly extracted archive is never returned as
            // a whole one. Files already written stay.
            Log.e(TAG, "Error when unzipping", e)
            throw e
        } finally {
            inZipStream.close()
            if (close) {
                zipFileInputStream.close()
            }
        }
        return rootDirectory ?: ""
    }

    private fun ensureDirectory(dir:String, asRoot: Boolean = false) {
        val file = File(_destination + dir)
        // A non-root path is created only when missing; a root that already exists is deleted
        // recursively and then recreated empty, which drops leftovers from earlier runs.
        val shouldCreate = (asRoot && file.isDirectory) || (!file.isDirectory)
        val shouldDelete = asRoot && file.isDirectory // We need new directory
        if (shouldDelete) {
            file.deleteRecursively()
        }
        if (shouldCreate) {
            file.mkdirs()
        }
    }
}
