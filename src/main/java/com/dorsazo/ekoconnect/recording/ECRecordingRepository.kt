/*
 * Fetches, creates and stores recordings on a remote service on behalf of a device. Each call gets
 * signed headers and the endpoint URL from AuthRepository, takes an EkoConnectService from the
 * provider, sends the request, and maps the NetworkResponse variant to a result. Success bodies
 * are converted or returned, and server errors become null, false-free callbacks or an empty list.
 * Network and unknown errors are rethrown by the suspend calls. Lookups and uploads run as
 * ECTasker tasks that are awaited, while the upload-URL request runs in a launched task and
 * reports through a callback.
 */
package com.dorsazo.ekoconnect.recording

import com.dorsazo.ekoconnect.auth.AuthRepository
import com.dorsazo.ekoconnect.auth.ECAuthorizationError
import com.dorsazo.ekoconnect.data.entities.AuthorizableActions
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.network.EkoConnectService
import com.dorsazo.ekoconnect.network.requests.ECCreateRecordingRequest
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.network.response.RecordingURL
import com.dorsazo.ekoconnect.recording.dto.RecordingPresignedURLRequest
import com.dorsazo.ekoconnect.recording.dto.SaveRecordingRequest
import com.dorsazo.ekoconnect.recording.util.toECRecording
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.utils.ECLogger
import com.haroldadmin.cnradapter.NetworkResponse
import com.squareup.moshi.Moshi
import javax.inject.Inject
import javax.inject.Provider
import okhttp3.RequestBody.Companion.asRequestBody

internal class ECRecordingRepository @Inject constructor(
    private val authRepository: AuthRepository,
    private val connectService: Provider<EkoConnectService>,
    private val moshi: Moshi,
    private val ecTasker: ECTasker,
    private val logger: ECLogger,
) : RecordingRepository {
    companion object {
        const val TAG = "ECRecordingRepository"
    }

    /**
     * Runs the lookup as a task named after the id and suspends until it finishes. It returns null
     * when the response carries no recording info or the server answers with an error, and
     * rethrows network or unknown failures.
     */
    override suspend fun getRecordingBy(id: String, device: ECDevice): ECRecording? {
        val result = ecTasker.async("GetECRecording_$id") {
            // If no endpoint is available for the id, the task fails with ECAuthorizationError
            // tagged CREATE_RECORDING, and that error surfaces through await.
            val url = authRepository.getRecordingEndpoint(id)
                    ?: throw ECAuthorizationError(AuthorizableActions.CREATE_RECORDING)
            val authHeaders = authRepository.makeAuthHeaders(device, url)

            val service = connectService.get()
            val response = service.getRecording(
                authHeaders.mcuSerial,
                authHeaders.platformInfo,
                authHeaders.apiKey,
                authHeaders.signature,
                url = authHeaders.url
            )

            // This when is the task's value, so it must cover every NetworkResponse variant.
            return@async when (response) {
                is NetworkResponse.Success -> response.body.recordingInfo?.attributes?.toECRecording(
                    ecTasker, authRepository, connectService, device, logger
                )
                is NetworkResponse.ServerError -> {
                    logger.error(TAG, "Server error ${response.code}", null)
                    null
                }
                is NetworkResponse.NetworkError -> throw response.error
                is NetworkResponse.UnknownError -> throw response.error
            }
        }

        return result.await()
    }

    override fun getRecordingUploadURLs(device: ECDevice, onComplete: (RecordingURL?) -> Unit) {
        logger.debug(
            TAG,
            "Getting Recording Upload URLs for ${device.name}: ${device.type} - ${device.edDevice.type}"
        )
        val body = RecordingPresignedURLRequest.from(
            authRepository.getOSandVersion(),
            device.type
        )
        val bodyJSON = moshi.adapter(RecordingPresignedURLRequest::class.java).toJson(body)
        // The JSON headers are built from the serialized body, so the body sent below must match
        // bodyJSON. Both !! throw NullPointerException on the calling thread, before any task
        // starts, if serialization or header building returns null.
        val headers = authRepository.buildDefaultJSONHeaders(
            device,
            "/enterprise/api/v2/recordings/presigned_urls",
            bodyJSON!!
        )!!
        // Only the url of these auth headers is used, so this path string must stay the same as
        // the one passed to buildDefaultJSONHeaders.
        val authHeaders = authRepository.makeAuthHeaders(
            device,
            "/enterprise/api/v2/recordings/presigned_urls"
        )

        // The headers above are built on the calling thread before launching, and onComplete runs
        // inside the launched task. It is invoked for Success (with the body) and with null for
        // every failure; ServerError and NetworkError are logged first.
        ecTasker.launch("get-recording-upload-urls") {
            val service = connectService.get()
            val response = service.getRecordingPresignedURL(headers, body, authHeaders.url)

            when (response) {
                is NetworkResponse.Success -> onComplete(response.body)
                is NetworkResponse.ServerError -> {
                    logger.error(
                        TAG,
                        "Recordings URL Server error ${response.code}",
                        null
                    )
                    onComplete(null)
                }
                is NetworkResponse.NetworkError -> {
                    logger.error(
                        TAG, "Failed to get URLs",
                        response.error
                    )
                    onComplete(null)
                }
                else -> onComplete(null)
            }
        }
    }

    /**
     * Uploads each channel's data to that channel's own URL. It returns true only if every upload
     * reported a successful HTTP status, so an empty channel map yields true.
     */
    override suspend fun saveRecordingData(request: SaveRecordingRequest): Boolean {
        val results = mutableListOf<Boolean>()
        request.channels.entries.forEach { entry ->
            val result = ecTasker.async {
                val requestBody = entry.value.data.asRequestBody()
                val service = connectService.get()
                val response = service.uploadFilev2(entry.value.url, requestBody)
                // Only successes are logged, and a failed status simply contributes false.
                if (response.isSuccessful) {
                    logger.debug(TAG, "Upload File ${entry.key.name} Successful")
                }
                return@async response.isSuccessful
            }

            // Each upload is awaited before the next channel starts, so uploads run one at a time
            // in the map's iteration order. An exception from one upload stops the remaining ones.
            results.add(result.await())
        }

        return results.all { it }
    }

    override suspend fun createRecording(
        device: ECDevice,
        request: ECCreateRecordingRequest
    ): ECRecording? {
        val body = moshi.adapter(ECCreateRecordingRequest::class.java).toJson(request)
        // Headers are derived from the serialized body, and either !! throws if serialization or
        // header building returns null.
        val headers = authRepository.buildDefaultJSONHeaders(device, "/enterprise/api/v1/recordings", body!!)!!
        val authHeaders = authRepository.makeAuthHeaders(device,
            "/enterprise/api/v1/recordings", body)

        val service = connectService.get()
        val response = service.createRecording(
            authHeaders.mcuSerial,
            authHeaders.platformInfo,
            authHeaders.apiKey,
            authHeaders.signature,
            authHeaders.installationID,
            request,
            deviceFirmware = device.firmwareVersion ?: "",
            url = authHeaders.url
        )

        // A ServerError or a null attributes value ends in a null result through the elvis return.
        // Network and unknown errors propagate as exceptions.
        val attributes = when (response) {
            is NetworkResponse.Success -> response.body.body.attributes
            is NetworkResponse.NetworkError -> throw response.error
            is NetworkResponse.UnknownError -> throw response.error
            else -> null
        } ?: return null

        return attributes.toECRecording(ecTasker, authRepository, connectService, device, logger)
    }

    /**
     * Returns the server's list of positions. A server error gives an empty list, and network or
     * unknown errors are thrown. These headers are built without a body, unlike the create call.
     */
    override suspend fun getRecordingPositions(device: ECDevice): List<ECRecordingPosition> {
        val headers = authRepository.buildDefaultJSONHeaders(device, "/enterprise/api/v1/recordings/positions")
        val authHeaders = authRepository.makeAuthHeaders(device, "/enterprise/api/v1/recordings/positions")

        val service = connectService.get()
        // headers!! throws NullPointerException here if header building returned null.
        val response = service.getRecordingPositions(headers!!, authHeaders.url)

        return when (response) {
            is NetworkResponse.Success -> response.body
            is NetworkResponse.NetworkError -> throw response.error
            is NetworkResponse.UnknownError -> throw response.error
            else -> listOf()
        }
    }
}
