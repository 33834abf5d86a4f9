/*
 * Describes a request body listing the caller's platform and one file format entry for each data
 * stream a device type records. from builds it from an ECDeviceType and rewrites the platform
 * string.
 */
package com.dorsazo.ekoconnect.recording.dto

import com.dorsazo.ekoconnect.device.ECDeviceType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordingPresignedURLRequest(
    @Json(name = "platform") val platform: String,
    @Json(name = "file_formats") val fileFormats: List<String>,
) {
    companion object {
        fun from(
            platform: String,
            deviceType: ECDeviceType,
        ): RecordingPresignedURLRequest {
            // The list keeps duplicates and order, so core500 sends four entries with the three
            // ecg entries first.
            val fileFormats =
                when (deviceType) {
                    ECDeviceType.duo, ECDeviceType.duo1_5 -> {
                        listOf("ecg", "audio")
                    }

                    ECDeviceType.core, ECDeviceType.core2 -> {
                        listOf("audio")
                    }

                    ECDeviceType.core500 -> {
                        // 3x ECG + 1x audio
                        listOf(
                            "ecg",
                            "ecg",
                            "ecg",
                            "audio",
                        )
                    }

                    else -> {
                        // Types not listed above are treated like core devices and request audio
                        // only.
                        listOf("audio")
                    }
                }
            // Colons and dots become hyphens, so a platform of "a:1.2" is sent as "a-1-2".
            return RecordingPresignedURLRequest(
                platform = platform.replace(":", "-").replace(".", "-"),
                fileFormats = fileFormats,
            )
        }
    }
}
