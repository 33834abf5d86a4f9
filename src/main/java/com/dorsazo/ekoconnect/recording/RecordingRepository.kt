/*
 * Declares the internal contract behind recording operations: creating a recording on a device,
 * looking up recordings and positions, saving recording data and fetching upload URLs. Most
 * members suspend and return nullable or Boolean results, while upload URLs come back through a
 * callback instead.
 */
package com.dorsazo.ekoconnect.recording

import com.dorsazo.ekoconnect.auth.ECAuthorizationError
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.network.requests.ECCreateRecordingRequest
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.network.response.RecordingURL
import com.dorsazo.ekoconnect.recording.dto.SaveRecordingRequest

internal interface RecordingRepository {
    suspend fun createRecording(device: ECDevice, request: ECCreateRecordingRequest): ECRecording?
    suspend fun getRecordingPositions(device: ECDevice): List<ECRecordingPosition>
    /**
     * Lets Java callers see ECAuthorizationError as a checked exception; Kotlin callers are not
     * forced to handle it.
     */
    @Throws(ECAuthorizationError::class)
    suspend fun getRecordingBy(id: String, device: ECDevice): ECRecording?
    suspend fun saveRecordingData(request: SaveRecordingRequest): Boolean
    /**
     * Not suspending: the result, which may be null, is delivered to onComplete rather than
     * returned.
     */
    fun getRecordingUploadURLs(device: ECDevice, onComplete: (RecordingURL?) -> Unit)
}
