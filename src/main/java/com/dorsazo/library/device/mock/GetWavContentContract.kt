package com.dorsazo.library.device.mock

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContract

/**
 * Lets the user pick one or more WAV files for a mock device; the result is every picked URI,
 * empty when the picker is cancelled.
 */
class GetWavContentContract : ActivityResultContract<Unit, List<Uri>>() {

    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, WAV_MIME_TYPES)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        val clipData = intent.clipData
        return if (clipData != null) {
            List(clipData.itemCount) { clipData.getItemAt(it).uri }
        } else {
            listOfNotNull(intent.data)
        }
    }

    companion object {
        private val WAV_MIME_TYPES = arrayOf("audio/wav", "audio/x-wav", "audio/wave", "audio/vnd.wave")

        /** True when the URI is a WAV file, by its MIME type or else by its display name. */
        fun matches(contentResolver: ContentResolver, uri: Uri): Boolean {
            if (contentResolver.getType(uri) in WAV_MIME_TYPES) return true
            return contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                cursor.moveToFirst() && cursor.getString(0)?.endsWith(".wav", ignoreCase = true) == true
            } ?: false
        }
    }
}
