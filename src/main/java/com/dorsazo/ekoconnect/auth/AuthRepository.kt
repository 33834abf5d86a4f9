/*
 * Defines the authentication contract. It exposes authorization status, current credentials and
 * the operation timer as observable flows, and it has a suspending authenticate call that returns
 * the resulting status. It also declares helpers that build endpoint URLs, JSON headers and auth
 * headers for a device, and that report platform details and access rights.
 */
package com.dorsazo.ekoconnect.auth

import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.network.response.AuthorizationStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface AuthRepository {
    /**
     * Declared as a MutableStateFlow, so any holder of the repository can publish a new status.
     * The other flows are read-only StateFlows.
     */
    var authorizationStatus: MutableStateFlow<AuthorizationStatus?>
    var currentCredentials: StateFlow<ECAuthCredentials?>
    fun getSDKVersion(): String
    fun getOSandVersion(): String
    var operationTimerDays: StateFlow<Int>

    /**
     * Suspends until a status is produced, so call it from a coroutine, not the main thread's
     * blocking code.
     */
    suspend fun authenticate(credentials: ECAuthCredentials): AuthorizationStatus
    /**
     * Unlike makeAuthHeaders, this accepts a null device.
     */
    fun buildDefaultJSONHeaders(
        device: ECDevice?,
        endpoint: String,
        serializedBody: String = "",
    ): Map<String, String>

    fun buildEndpointURL(endpoint: String): String
    /**
     * These three endpoint helpers return nullable strings, so callers must handle a missing
     * endpoint.
     */
    fun createRecordingEndpoint(): String?
    fun getRecordingEndpoint(id: String): String?
    fun liveStreamEndpoint(): String?
    fun makeAuthHeaders(
        device: ECDevice,
        endpoint: String,
        serializedBody: String = "",
    ): ECAuthHeaders
    fun platformInformation(): String
    fun userHasLiveStreamAccess(): Boolean
    fun userHasRecordingAccess(): Boolean
}
