/*
 * Turns recording attributes from the server into an ECRecording. The public link and channel URLs
 * are resolved at once. Analysis, PDF and sound are wrapped in lambdas that start an ecTasker
 * async job only when invoked. Each fetch finds its authorized action by key in actions, throws
 * ECAuthorizationError if that key is absent, builds signed headers through AuthRepository, and
 * calls EkoConnectService.
 */
package com.dorsazo.ekoconnect.recording.util

import com.dorsazo.ekoconnect.analysis.ECRecordingAnalysis
import com.dorsazo.ekoconnect.auth.AuthRepository
import com.dorsazo.ekoconnect.auth.ECAuthorizationError
import com.dorsazo.ekoconnect.data.entities.AuthorizableActions
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.network.EkoConnectService
import com.dorsazo.ekoconnect.network.response.AuthorizedAction
import com.dorsazo.ekoconnect.network.response.ECRecordingAttributes
import com.dorsazo.ekoconnect.network.response.ECRecordingSound
import com.dorsazo.ekoconnect.recording.ECRecording
import com.dorsazo.ekoconnect.recording.dto.ECRecordingChannel
import com.dorsazo.ekoconnect.recording.dto.ECRecordingItem
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.utils.ECLogger
import com.haroldadmin.cnradapter.NetworkResponse
import java.net.URI
import java.time.Instant
import java.util.Date
import javax.inject.Provider

suspend fun ECRecordingAttributes.toECRecording(
    ecTasker: ECTasker,
    authRepository: AuthRepository,
    connectService: Provider<EkoConnectService>,
    device: ECDevice,
    logger: ECLogger
): ECRecording {
    // Null when the public-URL action or its url is missing; a malformed url string makes
    // URI.create throw.
    val rUrl = run {
        val action = this.actions[AuthorizableActions.RECORDING_PUBLIC_URL.action] as AuthorizedAction?
        action?.url?.let { URI.create(it).toURL() }
    }

    // Only a lambda is stored, so no request runs during conversion, and each invocation starts a
    // separate async task.
    val rAnalysis = {
        ecTasker.async("ECRecording $uuid Analysis") {
            recordingAnalysis(authRepository, connectService, device, AuthorizableActions.RECORDING_ANALYSIS)
        }
    }

    val rPDF = {
        ecTasker.async("ECRecording $uuid PDF") {
            // The analysis is requested before the PDF report is fetched.
            recordingAnalysis(authRepository, connectService, device, AuthorizableActions.RECORDING_ANALYSIS)
            recordingPDF(authRepository, connectService, device, AuthorizableActions.RECORDING_PDF_V2, logger)
        }
    }

    val rSound = {
        ecTasker.async("ECRecording $uuid Sounds") {
            recordingSound(authRepository, connectService, device, AuthorizableActions.RECORDING_SOUND)
        }
    }

    // urlAudioFiltered must be non-null here, otherwise the !! throws and the conversion fails.
    val pcgItem = ECRecordingItem(ECRecordingChannel.pcg, URI.create(urlAudioFiltered!!).toURL())
    // Channels with a null URL are dropped, so if only urlAudioFiltered and urlEcgFiltered are set
    // the map holds just pcg and ecg1.
    val channelMap = listOf(
        ECRecordingChannel.pcg to urlAudioFiltered,
        ECRecordingChannel.ecg1 to urlEcgFiltered,
        ECRecordingChannel.ecg2 to urlEcgFiltered1,
        ECRecordingChannel.ecg3 to urlEcgFiltered2
    ).mapNotNull { (channel, url) ->
        if (url != null)
            channel to ECRecordingItem(channel, URI.create(url).toURL())
        else null
    }.toMap()

    // Keys for which fromAction returns null are left out, so the list holds only recognised
    // actions.
    val authActions = this.actions.keys.mapNotNull { AuthorizableActions.fromAction(it) }.toList()

    return ECRecording(
        id,
        uuid,
        kind,
        position,
        stance,
        parseRecordingDate(createdAt),
        true,
        rUrl,
        rAnalysis,
        rPDF,
        rSound,
        channelMap,
        authActions,
        ecTasker
    )
}

private suspend fun ECRecordingAttributes.recordingPDF(
    authRepository: AuthRepository,
    connectService: Provider<EkoConnectService>,
    device: ECDevice,
    actionEnum: AuthorizableActions,
    logger: ECLogger
): ByteArray? {
    // A missing key gives null, which is turned into ECAuthorizationError before any network call
    // is made.
    val action = this.actions[actionEnum.action] as AuthorizedAction? ?: throw ECAuthorizationError(actionEnum)
    val headers = authRepository.buildDefaultJSONHeaders(device, action.url)
    val url = authRepository.buildEndpointURL(action.url)
    // The !! requires buildDefaultJSONHeaders to return headers; a null result throws before the
    // request is sent.
    val response = connectService.get().getRecordingPdfv2(headers!!, url)
    // A successful response with no body yields null. Any other status is logged with its code and
    // error body and then thrown.
    return if (response.isSuccessful) {
        response.body()?.bytes()
    } else {
        val msg = "Error getting PDF code: ${response.code()} ${response.errorBody()?.string()}"
        val error = IllegalStateException("Error getting PDF $msg")
        logger.error("ECRecording", msg, error)
        throw error
    }
}

private suspend fun ECRecordingAttributes.recordingSound(
    authRepository: AuthRepository,
    connectService: Provider<EkoConnectService>,
    device: ECDevice,
    actionEnum: AuthorizableActions
): ECRecordingSound? {
    val action = this.actions[actionEnum.action] as AuthorizedAction? ?: throw ECAuthorizationError(actionEnum)
    val authHeaders = authRepository.makeAuthHeaders(device, action.url)
    val response = connectService.get().getRecordingSound(
        authHeaders.mcuSerial,
        authHeaders.platformInfo,
        authHeaders.apiKey,
        authHeaders.signature,
        url = authHeaders.url
    )

    // Any response that is not NetworkResponse.Success yields null instead of an exception, unlike
    // the PDF fetch.
    return (response as? NetworkResponse.Success)?.body
}

private suspend fun ECRecordingAttributes.recordingAnalysis(
    authRepository: AuthRepository,
    connectService: Provider<EkoConnectService>,
    device: ECDevice,
    actionEnum: AuthorizableActions
): ECRecordingAnalysis? {

    val action = this.actions[actionEnum.action] as AuthorizedAction? ?: throw ECAuthorizationError(actionEnum)
    val authHeaders = authRepository.makeAuthHeaders(device, action.url)
    // Server errors and every other failure type both map to null, so the caller cannot tell them
    // apart.
    return when (val response =
        connectService.get().getRecordingAnalysis(authHeaders.mcuSerial, authHeaders.platformInfo, authHeaders.apiKey, authHeaders.signature, url = authHeaders.url)) {
        is NetworkResponse.Success -> {
            ECRecordingAnalysis.fromAPIResponse(response.body)
        }
        is NetworkResponse.ServerError<*> -> {
            null
        }
        else -> null
    }
}

/**
 * A null createdAt yields null. Otherwise the string must be an ISO-8601 instant that
 * Instant.parse accepts, or it throws.
 */
fun ECRecordingAttributes.parseRecordingDate(createdAt: String?, formatString: String = "yyyy-MM-dd'T'HH:mm:ss'Z'"): Date? {
    return createdAt?.let {
        Date.from(Instant.parse(it))
    }
}
