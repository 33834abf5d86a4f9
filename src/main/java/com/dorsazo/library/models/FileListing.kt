package com.dorsazo.library.models

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Contains a list of files.
 */
data class FileListing(val files: List<FileRecord>) {
    /**
     * Checks if the listing contains a file with a specific name.
     *
     * @param name Filename to check.
     * @return True if found.
     */
    operator fun contains(name: String?): Boolean {
        // A null name never matches; other names must match exactly, including case.
        return if (name == null) {
            false
        } else files.any { it.name == name }
    }

    /**
     * Represents a single file.
     */
    data class FileRecord(val size: Int, val name: String)

    companion object {
        const val TYPE_DIR: String = "dir"
        const val TYPE_FILE: String = "reg"

        /**
         * Number of tab-separated fields in a file line.
         */
        private const val FIELD_COUNT = 3

        /**
         * Parses a file list buffer.
         *
         * Each line: {type}<TAB>{size}<TAB>{name}
         *
         * @param data Data buffer containing the text.
         * @return Parsed listing or null if no files were found.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun parse(data: ByteArray): FileListing? {
            val files = mutableListOf<FileRecord>()
            val reader = BufferedReader(InputStreamReader(ByteArrayInputStream(data), StandardCharsets.UTF_8))
            var line: String? = ""

            while (reader.readLine().also { line = it } != null) {
                // Split on tab. The second tab will be part of the last field.
                val fields = line?.split('\t', limit = FIELD_COUNT) ?: continue

                // Only lines whose type contains "reg", ignoring case, are kept; directory lines
                // and lines with fewer than three fields are skipped.
                if (fields.size != FIELD_COUNT || !fields[0].contains(TYPE_FILE, true)) {
                    // Unable to parse line. Ignored.
                    continue
                }

                // A size that is not a valid Int, including one that overflows, becomes -1 and
                // drops the line, as does a literal -1.
                val size = try {
                    fields[1].toInt()
                } catch (e: Exception) {
                    -1
                }

                val name = fields[2]
                if (size != -1 && name.isNotBlank()) {
                    files.add(FileRecord(size, name))
                }
            }

            // An empty buffer, or one where every line is skipped, returns null, never an empty
            // listing.
            return if (files.size > 0) FileListing(files) else null
        }
    }
}
