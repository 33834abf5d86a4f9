/*
 * Keeps API credentials in SharedPreferences and the latest authorization result in state flows,
 * and answers access and endpoint questions from that result. authenticate saves the credentials,
 * requests the authorization status with signed headers, and publishes the outcome to
 * authorizationStatus. On success it also publishes the credentials, stores a success timestamp
 * and sets the operation timer to 30 days. The access checks need an action entry in the status
 * and a pass from checkDaysLeft, which reads that timestamp and updates operationTimerDays as a
 * side effect. The header and URL builders read credentials back from preferences, so they rely on
 * saveCredentials having run.
 */
package com.dorsazo.ekoconnect.auth

import android.content.SharedPreferences
import androidx.core.content.edit
import com.dorsazo.ekoconnect.data.entities.AuthorizableActions
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.network.EkoConnectService
import com.dorsazo.ekoconnect.network.response.AuthorizationStatus
import com.dorsazo.ekoconnect.utils.ECLogger
import com.dorsazo.ekoconnect.utils.StringUtils
import com.haroldadmin.cnradapter.NetworkResponse
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Credentials are not kept in fields; every header or URL builder reads them fresh from
 * preferences.
 */
class ECAuthRepository @Inject constructor(
    private val sharedPreferences: SharedPreferences,
    private val ekoConnectService: Provider<EkoConnectService>,
    private val logger: ECLogger
) : AuthRepository {
    init {
        this.logger.debug(TAG, "------ Init ECAuthRepository ------")
    }

    /**
     * Exposed as read-only, but backed by a MutableStateFlow that authenticate casts to emit into.
     */
    override var currentCredentials: StateFlow<ECAuthCredentials?> = MutableStateFlow(null)
    /**
     * Null until authenticate finishes, and while null every access check returns false and every
     * endpoint getter returns null.
     */
    override var authorizationStatus: MutableStateFlow<AuthorizationStatus?> = MutableStateFlow(null)
    /**
     * Starts at 0; authenticate sets it to 30 and checkDaysLeft overwrites it with the remaining
     * days.
     */
    override var operationTimerDays: StateFlow<Int> = MutableStateFlow(0)

    /**
     * The && short-circuits, so checkDaysLeft and its timer update run only when the
     * CREATE_RECORDING action exists.
     */
    override fun userHasRecordingAccess(): Boolean {
        return authorizationStatus.value?.integratee?.data?.attributes?.actions
            ?.get(AuthorizableActions.CREATE_RECORDING.action) != null
                && checkDaysLeft()
    }

    /**
     * Unlike liveStreamEndpoint, this does not check access or the day limit.
     */
    override fun createRecordingEndpoint(): String? =
        authorizationStatus.value?.integratee?.data?.attributes?.actions
            ?.get(AuthorizableActions.CREATE_RECORDING.action)?.url

    /**
     * Appends "/" and the id to the action URL, so ".../recordings" with id "abc" gives
     * ".../recordings/abc".
     */
    override fun getRecordingEndpoint(id: String): String? {
        return authorizationStatus.value?.integratee?.data?.attributes?.actions
            ?.get(AuthorizableActions.CREATE_RECORDING.action)?.url?.let {
                "${it}/${id}"
            }
    }

    override fun userHasLiveStreamAccess(): Boolean {
        return authorizationStatus.value?.integratee?.data?.attributes?.actions
            ?.get(AuthorizableActions.CREATE_LIVESTREAM.action) != null
                && checkDaysLeft()
    }

    /**
     * Goes through userHasLiveStreamAccess, so reading the endpoint also runs checkDaysLeft and
     * may update operationTimerDays.
     */
    override fun liveStreamEndpoint(): String? =
        if (userHasLiveStreamAccess()) {
            authorizationStatus.value?.integratee?.data?.attributes?.actions
                ?.get(AuthorizableActions.CREATE_LIVESTREAM.action)?.url
        } else {
            null
        }

    override fun getOSandVersion(): String {
        return "EkoConnect-Android:2.1.3"
    }

    override fun getSDKVersion(): String {
        return "2.1.3"
    }

    /**
     * The signature is an HMAC of the endpoint followed by the body, keyed by the stored
     * apiSecret. The same inputs always give the same header values.
     */
    override fun buildDefaultJSONHeaders(
        device: ECDevice?,
        endpoint: String,
        serializedBody: String
    ): Map<String, String> {
        val authCredentials = getCredentials()
        // Only non-secret fields are logged
        this.logger.debug(TAG, "baseURL=${authCredentials.baseURL}, installationId=${authCredentials.installationId}")
        val signature = StringUtils.generateHashWithHmac256(
            data = "${endpoint}${serializedBody}",
            secret = authCredentials.apiSecret
        )
        // A null device or serial sends an empty firmware revision header.
        val mcuSerial = device?.mcuSerial ?: ""

        return mapOf(
            "Eko-Enterprise-API-Key" to authCredentials.apiKey,
            "Eko-Enterprise-Signature" to signature,
            "Eko-Enterprise-Endpoint" to authCredentials.installationId,
            "Eko-Enterprise-Client-Platform" to getOSandVersion(),
            "Eko-Enterprise-Firmware-Revision" to mcuSerial,
            "Eko-Enterprise-SDK-Version" to getSDKVersion(),
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
    }

    /**
     * The stored base URL always ends with "/" because saveCredentials adds it.
     */
    override fun buildEndpointURL(endpoint: String) = StringUtils.urlify(base = getCredentials().baseURL, endpoint = endpoint)

    /**
     * Unlike buildDefaultJSONHeaders, this requires a device, and it returns the full URL with the
     * headers.
     */
    override fun makeAuthHeaders(
        device: ECDevice,
        endpoint: String,
        serializedBody: String
    ): ECAuthHeaders {
        val authCredentials = getCredentials()
        val signature = StringUtils.generateHashWithHmac256(
            data = "${endpoint}${serializedBody}",
            secret = authCredentials.apiSecret
        )
        return ECAuthHeaders(
            platformInfo = platformInformation(),
            apiKey = authCredentials.apiKey,
            signature = signature,
            mcuSerial = device.mcuSerial ?: "",
            installationID = sharedPreferences.getString("com.dorsazo.installation_id", "") ?: "",
            url = StringUtils.urlify(base = authCredentials.baseURL, endpoint = endpoint)
        )
    }

    override fun platformInformation(): String {
        return "EkoConnect-Android:2.1.3"
    }

    private fun saveCredentials(authCredentials: ECAuthCredentials) {
        val modifiedBaseUrl = if (authCredentials.baseURL.endsWith("/")) authCredentials.baseURL else "${authCredentials.baseURL}/"
        sharedPreferences.edit {
            putString("com.dorsazo.api_id", authCredentials.apiKey)
            putString("com.dorsazo.api_secret", authCredentials.apiSecret)
            putString("com.dorsazo.installation_id", authCredentials.installationId)
            putString("com.dorsazo.base_url", modifiedBaseUrl)
        }
    }

    /**
     * getString returns the "" default for a missing key, so the !! does not fail before
     * credentials are saved; the fields are just empty.
     */
    private fun getCredentials(): ECAuthCredentials = ECAuthCredentials(
        baseURL = sharedPreferences.getString("com.dorsazo.base_url", "")!!,
        apiKey = sharedPreferences.getString("com.dorsazo.api_id", "")!!,
        apiSecret = sharedPreferences.getString("com.dorsazo.api_secret", "")!!,
        installationId = sharedPreferences.getString("com.dorsazo.installation_id", "")!!,
    )

    override suspend fun authenticate(authCredentials: ECAuthCredentials): AuthorizationStatus {
        val endpoint = "/enterprise/api/v1/integrations"
        val signature = StringUtils.generateHashWithHmac256(
            data = endpoint,
            secret = authCredentials.apiSecret
        )
        val xEnterpriseClientPlatform = platformInformation()
        val fullURL = StringUtils.urlify(base = authCredentials.baseURL, endpoint = endpoint)
        // Saving comes before the request so that buildDefaultJSONHeaders, which reads from
        // preferences, signs with these credentials. They stay saved even if authentication then
        // fails.
        saveCredentials(authCredentials)

        val headers = buildDefaultJSONHeaders(null, endpoint)

        val response = ekoConnectService.get().getAuthStatus(
            headers = headers,
            url = fullURL
        )
        return when (response) {
            is NetworkResponse.Success -> {
                (currentCredentials as MutableStateFlow<ECAuthCredentials?>).emit(authCredentials)
                val authStatus = response.body
                // checkDaysLeft measures its 30-day window from this timestamp.
                sharedPreferences.edit { putLong(KEY_LAST_AUTH_SUCCESS_ID, System.currentTimeMillis()) }
                (operationTimerDays as MutableStateFlow<Int>).emit(30)
                authorizationStatus.emit(authStatus)
                response.body
            }
            is NetworkResponse.ServerError -> {
                // Collectors get the server body or an inactive "Server error." status. The caller
                // instead gets the body or a status whose error is "Unknown".
                authorizationStatus.emit(
                    response.body ?: AuthorizationStatus(
                        active = false,
                        errors = listOf("Server error.")
                    )
                )
                response.body ?: AuthorizationStatus(
                    errors = listOf("Unknown")
                )
            }
            is NetworkResponse.NetworkError -> {
                val status = AuthorizationStatus(
                    errors = listOf(response.error.localizedMessage ?: "Network Error")
                )
                authorizationStatus.emit(status)
                // StateFlow keeps only the latest value, so collectors end on
                // the network message.
                authorizationStatus.emit(
                    AuthorizationStatus(
                        errors = listOf(response.error.localizedMessage ?: "Network Error")
                    )
                )
                // This return exits authenticate directly with a fresh status that has the same
                // message.
                return AuthorizationStatus(
                    errors = listOf(response.error.localizedMessage ?: "Network Error")
                )
            }
            is NetworkResponse.UnknownError -> {
                // The same status object is both emitted and returned.
                val err = AuthorizationStatus(
                    errors = listOf(response.error.localizedMessage ?: UNKNOWN_ERROR_MESSAGE)
                )
                authorizationStatus.emit(err)
                err
            }
        }
    }

    /**
     * @return true while the authorization is active or the last successful
     * authentication is less than 30 days old
     */
    private fun checkDaysLeft(): Boolean {
        // 0 means no success has been recorded. It is replaced by the current time and saved, so
        // the first check starts a full 30-day window.
        var lastAuthSuccess = sharedPreferences.getLong(KEY_LAST_AUTH_SUCCESS_ID, 0)
        if (lastAuthSuccess == 0L) {
            lastAuthSuccess = System.currentTimeMillis()

            sharedPreferences.edit {
                putLong(KEY_LAST_AUTH_SUCCESS_ID, lastAuthSuccess)
            }
        }
        logger.debug(TAG, "${System.currentTimeMillis()} is system time and last auth was $lastAuthSuccess")
        // Denied only when the status is not active and 30 or more days have passed, so an active
        // status always passes.
        return if (authorizationStatus.value?.active != true && System.currentTimeMillis() - lastAuthSuccess >= TimeUnit.DAYS.toMillis(30L)) {
            (operationTimerDays as MutableStateFlow<Int>).tryEmit(0)
            logger.debug(TAG, "checkDaysLeft: Operation not permitted.")
            false
        } else {
            val OPERATION_TIME_LIMIT_MS = TimeUnit.DAYS.toMillis(30L)
            // A success 10.5 days ago leaves 19.5 days, and toDays truncates that to 19. If the
            // status is active and more than 30 days have passed, the result is negative.
            val daysLeft = TimeUnit.MILLISECONDS.toDays(
                (OPERATION_TIME_LIMIT_MS - (System.currentTimeMillis() - lastAuthSuccess))
            ).toInt()
            (operationTimerDays as MutableStateFlow<Int>).tryEmit(daysLeft)
            logger.debug(TAG, "checkDaysLeft: Operation permitted for the next $daysLeft days.")
            true
        }
    }

    /**
     * The keys are shared by saveCredentials, getCredentials, makeAuthHeaders and the timestamp
     * logic. Renaming one would orphan values already stored.
     */
    companion object {
        const val TAG = "ECAuthRepository"
        const val UNKNOWN_ERROR_MESSAGE = "Unknown error occurred."
        const val KEY_LAST_AUTH_SUCCESS_ID = "com.dorsazo.last_auth_success"
    }
}
