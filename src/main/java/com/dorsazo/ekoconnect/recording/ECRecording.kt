/*
 * Holds a fetched recording's metadata and channel map, along with stored functions that fetch its
 * sound, PDF and analysis on demand. The two filtered-signal methods each start a named task on
 * the injected ECTasker. Inside a timeout, that task reads the raw bytes from each matching item's
 * URL and converts them to ShortArray. The access checks only look up actions in the permission
 * list. Identity rests on uuid alone.
 */
package com.dorsazo.ekoconnect.recording

import com.dorsazo.ekoconnect.analysis.ECRecordingAnalysis
import com.dorsazo.ekoconnect.auth.ECAuthorizationError
import com.dorsazo.ekoconnect.data.entities.AuthorizableActions
import com.dorsazo.ekoconnect.network.response.ECRecordingSound
import com.dorsazo.ekoconnect.recording.dto.ECRecordingChannel
import com.dorsazo.ekoconnect.recording.dto.ECRecordingItem
import com.dorsazo.ekoconnect.recording.util.toShortArray
import com.dorsazo.ekoconnect.tasker.ECTasker
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeout

data class ECRecording(
    @Deprecated(
        message = "id is deprecated, use UUID instead",
        level = DeprecationLevel.WARNING
    ) val id: Int,
    val uuid: String,
    val kind: String?,
    val position: String?,
    val stance: String?,
    val createdAt: Date?,
    val onBodyDetectedVal: Boolean?,
    internal val publicURL: URL?,
    internal val analysisURLVal: () -> Deferred<ECRecordingAnalysis?>,
    internal val pdfURLVal: () -> Deferred<ByteArray?>,
    internal val soundURLVal: () -> Deferred<ECRecordingSound?>,
    internal val filteredRecordings: Map<ECRecordingChannel, ECRecordingItem>,
    internal val permissionArray: List<AuthorizableActions>,
    private val ecTasker: ECTasker,
) {

    /**
         Returns filtered PCG audio as ShortArray.
         Can return null if cardiac audio was not found.
         */
    suspend fun filteredAudio() =
        ecTasker.async("ECRecording.filteredAudio") {
                // The timeout is DEFAULT_RECORDING_FETCH_TIMEOUT, which withTimeout reads as
                // milliseconds, so the limit is 2000 ms.
                withTimeout(DEFAULT_RECORDING_FETCH_TIMEOUT) {
                    // With no pcg entry in the map, let is skipped and the task yields null rather
                    // than failing.
                    filteredRecordings[ECRecordingChannel.pcg]?.let { recording ->
                        recording.url.openStream().use { byteArrayInputStream ->
                            byteArrayInputStream.readBytes().toShortArray()
                        }
                    }
                }
            }

    /**
         Returns filtered ECG channels as list of ShortArray.
         */
    suspend fun filteredECGs() =
        ecTasker.async("ECRecording.filteredECGs") {
                withTimeout(DEFAULT_RECORDING_FETCH_TIMEOUT) {
                    // Every channel except pcg is read. The ordered parallel stream keeps results
                    // in the map's iteration order, and an empty map yields an empty list.
                    filteredRecordings
                        .filterKeys { it != ECRecordingChannel.pcg }
                        .values
                        .parallelStream()
                        .map {
                            // Each item is read on a parallel stream worker thread, so several
                            // channels can download at once.
                            it.url.openStream().use { inputStream ->
                                inputStream.readBytes().toShortArray()
                            }
                        }
                        .toList()
                }
            }

    /**
     * Each of these three calls invokes its stored function anew and awaits the Deferred it
     * returns.
     */
    @Throws(ECAuthorizationError::class)
    suspend fun getRecordingSound() = soundURLVal().await()

    @Throws(ECAuthorizationError::class)
    suspend fun getRecordingPDF() = pdfURLVal().await()

    @Throws(ECAuthorizationError::class)
    suspend fun getRecordingAnalysis() = analysisURLVal().await()

    /**
         The URL of the public recording.
         */
    fun getPublicURL() = publicURL

    /**
         Returns whether user has access to the analysis of the recording
         */
    fun hasAnalysisAccess() = this.permissionArray.contains(AuthorizableActions.RECORDING_ANALYSIS)

    /**
         Returns whether user has access to the PDF version of this recording
         */
    fun hasPDFAccess() = this.permissionArray.contains(AuthorizableActions.RECORDING_PDF_V2)

    /**
     * Only uuid is compared. This replaces the data class default, which would compare every
     * property, including the function-typed fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ECRecording

        if (uuid != other.uuid) return false

        return true
    }

    /**
     * The hash uses uuid only, matching equals, so hash-based collections treat recordings with
     * the same uuid as one key.
     */
    override fun hashCode(): Int {
        return uuid.hashCode()
    }

    companion object {
        const val DEFAULT_RECORDING_FETCH_TIMEOUT = 2000L
    }
}
