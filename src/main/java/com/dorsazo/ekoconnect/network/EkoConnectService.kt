/*
 * Retrofit definition of the backend HTTP calls, all suspend functions that must be called from a
 * coroutine. Every method takes its target through @Url, so the base URL only serves to resolve
 * relative paths. Two header styles coexist: some calls take a caller-built header map, while the
 * recording calls take device serial, client platform, API key, signature and SDK version as
 * separate @Header parameters. NetworkResponse results parse both success and error bodies into
 * the same type, while Response results leave status checks to the caller.
 */
package com.dorsazo.ekoconnect.network

import com.dorsazo.ekoconnect.analysis.AnalysisResponse
import com.dorsazo.ekoconnect.network.requests.ECCreateRecordingRequest
import com.dorsazo.ekoconnect.network.response.AuthorizationStatus
import com.dorsazo.ekoconnect.network.response.CreateRecordingResponse
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.network.response.ECRecordingSound
import com.dorsazo.ekoconnect.network.response.GetRecordingResponse
import com.dorsazo.ekoconnect.network.response.LiveStreamURL
import com.dorsazo.ekoconnect.network.response.RecordingURL
import com.dorsazo.ekoconnect.recording.dto.RecordingPresignedURLRequest
import com.haroldadmin.cnradapter.NetworkResponse

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface EkoConnectService {

    /**
     * The error type parameter is AuthorizationStatus as well, so server error bodies are read
     * into the same shape as success.
     */
    @GET
    suspend fun getAuthStatus(@HeaderMap headers: Map<String, String>, @Url url: String): NetworkResponse<AuthorizationStatus, AuthorizationStatus>

    @GET
    @Streaming
    suspend fun getRecordingPdfv2(@HeaderMap headers: Map<String, String>, @Url url: String): Response<ResponseBody>

    @POST
    suspend fun getRecordingPresignedURL(@HeaderMap headers: Map<String, String>,
    @Body request: RecordingPresignedURLRequest,
    @Url url: String): NetworkResponse<RecordingURL, RecordingURL>

    @GET
    suspend fun getRecordingPositions(@HeaderMap headers: Map<String, String>, @Url url: String): NetworkResponse<List<ECRecordingPosition>, List<ECRecordingPosition>>

    /**
     * Only the static WAV and Accept headers are sent; nothing beyond url identifies or authorizes
     * the upload.
     */
    @Headers(
        CONTENT_TYPE_WAV_HEADER,
        ACCEPT_HEADER,
    )
    @PUT
    suspend fun uploadFilev2(
        @Url url: String,
        @Body file: RequestBody,
    ): Response<ResponseBody>

    @Headers(
        ACCEPT_HEADER,
        CONTENT_TYPE_JSON_HEADER,
    )
    /**
     * Because sdkVersion has a default but url after it does not, callers that rely on the default
     * must pass url by name.
     */
    @GET
    suspend fun getRecording(
        @Header(API_EKO_ENTERPRISE_DEVICE_SERIAL_HEADER) deviceNameNumber: String,
        @Header(API_EKO_ENTERPRISE_CLIENT_PLATFORM_HEADER) clientPlatform: String,
        @Header(API_KEY_HEADER) apiKey: String,
        @Header(API_SIGNATURE_HEADER) signature: String,
        @Header(API_EKO_CONNECT_VERSION_HEADER) sdkVersion: String = "2.1.3",
        @Url url: String
    ): NetworkResponse<GetRecordingResponse, GetRecordingResponse>

    @Headers(
        ACCEPT_HEADER,
        CONTENT_TYPE_JSON_HEADER,
    )
    /**
     * Same rule as getRecording: leaving out sdkVersion means deviceFirmware and url must be named
     * arguments. The endpoint header is sent alongside the request body.
     */
    @POST
    suspend fun createRecording(
        @Header(API_EKO_ENTERPRISE_DEVICE_SERIAL_HEADER) deviceNameNumber: String,
        @Header(API_EKO_ENTERPRISE_CLIENT_PLATFORM_HEADER) clientPlatform: String,
        @Header(API_KEY_HEADER) apiKey: String,
        @Header(API_SIGNATURE_HEADER) signature: String,
        @Header(ENDPOINT_HEADER) endpoint: String,
        @Body recordingRequest: ECCreateRecordingRequest,
        @Header(API_EKO_CONNECT_VERSION_HEADER) sdkVersion: String = "2.1.3",
        @Header(API_EKO_DEVICE_FW_HEADER) deviceFirmware: String,
        @Url url: String
    ): NetworkResponse<CreateRecordingResponse, CreateRecordingResponse>


    @Headers(
        ACCEPT_HEADER,
        CONTENT_TYPE_JSON_HEADER,
    )
    @GET
    suspend fun getRecordingSound(
        @Header(API_EKO_ENTERPRISE_DEVICE_SERIAL_HEADER) deviceNameNumber: String,
        @Header(API_EKO_ENTERPRISE_CLIENT_PLATFORM_HEADER) clientPlatform: String,
        @Header(API_KEY_HEADER) apiKey: String,
        @Header(API_SIGNATURE_HEADER) signature: String,
        @Header(API_EKO_CONNECT_VERSION_HEADER) sdkVersion: String = "2.1.3",
        @Url url: String
    ): NetworkResponse<ECRecordingSound, ECRecordingSound>

    @Headers(
        ACCEPT_HEADER,
        CONTENT_TYPE_JSON_HEADER,
    )
    @GET
    suspend fun getRecordingAnalysis(
        @Header(API_EKO_ENTERPRISE_DEVICE_SERIAL_HEADER) deviceNameNumber: String,
        @Header(API_EKO_ENTERPRISE_CLIENT_PLATFORM_HEADER) clientPlatform: String,
        @Header(API_KEY_HEADER) apiKey: String,
        @Header(API_SIGNATURE_HEADER) signature: String,
        @Header(API_EKO_CONNECT_VERSION_HEADER) sdkVersion: String = "2.1.3",
        @Url url: String
    ): NetworkResponse<AnalysisResponse, AnalysisResponse>

    /**
     * Retrofit appends version as the v query parameter, giving ?v=v3 by default; the plain
     * Response means HTTP errors arrive as unsuccessful responses rather than exceptions.
     */
    @POST
    suspend fun getLiveStreamURL(
        @HeaderMap headers: Map<String, String>,
        @Url url: String,
        @Query("v") version: String = "v3"
    ): Response<LiveStreamURL>

    /**
     * Response<Void> carries no body, so only the status code tells the caller whether the delete
     * succeeded.
     */
    @DELETE
    suspend fun deleteLivestream(
        @HeaderMap headers: Map<String, String>,
        @Url url: String
    ): Response<Void>

    companion object {
        const val API_EKO_DEVICE_FW_HEADER = "Eko-Enterprise-Firmware-Revision"
        const val API_EKO_CONNECT_VERSION_HEADER = "Eko-Enterprise-SDK-Version"
        const val API_EKO_ENTERPRISE_DEVICE_SERIAL_HEADER = "Eko-Enterprise-Device-Serial"
        const val API_EKO_ENTERPRISE_CLIENT_PLATFORM_HEADER = "Eko-Enterprise-Client-Platform"
        const val API_KEY_HEADER = "Eko-Enterprise-API-Key"
        const val API_SIGNATURE_HEADER = "Eko-Enterprise-Signature"
        const val CONTENT_TYPE_WAV_HEADER = "Content-Type: audio/wav"
        const val CONTENT_TYPE_JSON_HEADER = "Content-Type: application/json"
        const val ACCEPT_HEADER = "Accept: application/json"
        const val ENDPOINT_HEADER = "Eko-Enterprise-Endpoint"
    }
}
