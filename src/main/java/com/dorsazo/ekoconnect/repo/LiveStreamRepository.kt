/*
 * Requests a live-stream URL from the backend and deletes one by its uuid, both running as named
 * tasks on ECTasker. Each call gets an endpoint from AuthRepository or EkoEndpoints and builds
 * JSON headers and the full URL through AuthRepository. It then calls the EkoConnectService that
 * the Provider supplies at call time. A successful fetch stores the URL, serialized with Moshi, in
 * SharedPreferences under one key, and a successful delete clears that same key. Failures are
 * logged.
 */
package com.dorsazo.ekoconnect.repo

import android.content.SharedPreferences
import com.dorsazo.ekoconnect.auth.AuthRepository
import com.dorsazo.ekoconnect.auth.ECAuthorizationError
import com.dorsazo.ekoconnect.data.entities.AuthorizableActions
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.network.EkoConnectService
import com.dorsazo.ekoconnect.network.EkoEndpoints
import com.dorsazo.ekoconnect.network.response.LiveStreamURL
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.utils.ECLogger
import com.squareup.moshi.Moshi
import javax.inject.Inject
import javax.inject.Provider

internal class LiveStreamRepository @Inject constructor(
        private val authRepository: AuthRepository,
        private val ekoConnectService: Provider<EkoConnectService>,
        private val sharedPreferences: SharedPreferences,
        private val ecTasker: ECTasker,
        private val moshi: Moshi,
        private val logger: ECLogger
) {

    companion object {
        const val TAG = "LiveStreamRepository"
    }

    /**
     * Suspends until the task's result is ready, and if no endpoint is available it throws
     * ECAuthorizationError for CREATE_LIVESTREAM.
     */
    suspend fun getStreamURL(device: ECDevice? = null): LiveStreamURL = ecTasker.async(
            "LiveStreamURL_create") {
        val endpoint = authRepository.liveStreamEndpoint()
                ?: throw ECAuthorizationError(AuthorizableActions.CREATE_LIVESTREAM)

        // Manually add version.
        val jsonEndpoint = "$endpoint?v=v3"

        // The headers are built for the versioned path, while the request URL below is built from
        // the bare endpoint.
        val headers = authRepository.buildDefaultJSONHeaders(device, jsonEndpoint)!!
        var url: LiveStreamURL? = null

        val response = ekoConnectService.get().getLiveStreamURL(headers,
                authRepository.buildEndpointURL(endpoint))

        if (response.isSuccessful) {
            url = response.body()
            val responseBody = moshi.adapter(LiveStreamURL::class.java).toJson(url)
            val editor = sharedPreferences.edit()
            editor.putString("com.dorsazo.live_Stream_url", responseBody)
            editor.apply()
        } else {
            val msg = "${response.code()} - ${response.errorBody()?.string()}"
            logger.error(TAG, "Error creating a livestream URL $msg")
        }

        url!!
    }.await()

    /**
     * Returns whatever ECTasker.launch returns without waiting for the request, and the task name
     * includes the uuid, so each deletion gets its own name.
     */
    fun deleteLivestream(uuid: String) = ecTasker.launch(
            "LiveStreamURL_delete_$uuid") {
        val endpoint = EkoEndpoints.deleteStreamUrl(uuid)

        val headers = authRepository.buildDefaultJSONHeaders(null, endpoint)!!

        val response = ekoConnectService.get().deleteLivestream(headers,
                authRepository.buildEndpointURL(endpoint))

        if (response.isSuccessful) {
            val editor = sharedPreferences.edit()
            // Putting null for a key in SharedPreferences removes it, so this clears the URL that
            // getStreamURL stored.
            editor.putString("com.dorsazo.live_Stream_url", null)
            editor.apply()
            logger.debug(TAG, "Successfully deleted LiveStream")
        } else {
            val errorMessage = "${response.code()} : ${response.errorBody()?.string()}"
            logger.error(TAG, "Failed to delete LiveStream $errorMessage", null)
        }
    }
}
