/*
 * Relative API paths for EkoConnectService. Because each starts with "/", Retrofit resolves it
 * against the host root and drops any path in the base URL. The helpers splice the ID in; for
 * example, getRecordingSoundUrl(42) gives "/enterprise/api/v1/recordings/42/sound".
 */
package com.dorsazo.ekoconnect.network

object EkoEndpoints {
    const val GET_LIVE_STREAM_URL = "/enterprise/api/v1/streams"
    const val GET_STREAM_LIST = "/enterprise/api/v1/streams"
    const val POST_CREATE_STREAM = "/enterprise/api/v1/streams"
    /**
     * The trailing slash lets a recording ID be appended directly. GET_RECORDING and PUT_RECORDING
     * are identical strings, as are the three stream constants above.
     */
    const val GET_RECORDING = "/enterprise/api/v1/recordings/"
    const val PUT_RECORDING = "/enterprise/api/v1/recordings/"
    const val GET_RECORDING_PRESIGNED_URL = "/enterprise/api/v2/recordings/presigned_urls"
    const val GET_RECORDING_POSITIONS = "/enterprise/api/v1/recordings/positions"
    const val GET_INTEGRATION_STATUS = "/enterprise/api/v1/integrations"
    const val CREATE_RECORDING = "/enterprise/api/v1/recordings"

    fun getRecordingSoundUrl(id: Int): String {
        return "/enterprise/api/v1/recordings/${id}/sound"
    }

    fun getRecordingAnalysysUrl(id: Int): String {
        return "/enterprise/api/v1/recordings/${id}/analysis"
    }

    fun getRecordingPdfUrl(id: Int): String {
        return "/enterprise/api/v1/recordings/${id}/pdf"
    }


    fun deleteStreamUrl(id: String): String {
        return "/enterprise/api/v1/streams/$id"
    }
}
