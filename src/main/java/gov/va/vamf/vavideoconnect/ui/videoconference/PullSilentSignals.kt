/*
 * Polls the service for silent signals on a fixed period and passes each successful batch to the
 * flow collector. The loop checks the connection lambda and the host flag before each wait, and
 * stops once either is false. A failed response or an exception is only logged, and polling
 * continues.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.util.Log

import gov.va.vamf.vavideoconnect.data.model.SilentSignal

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Polls the silent signals every [period] while connected as host and emits them.
 */
suspend fun pullSilentSignals(
    flowCollector: FlowCollector<List<SilentSignal>?>,
    period: Long,
    isConnected: () -> Boolean,
    model: ConferenceActivityViewModel,
    uuid: String
) {
    Log.d("ConferenceActivityViewModel", "Pull silent signals in interval: ${period}")

    while (isConnected.invoke() && model.isHost) {
        // The wait comes before each request, so the first fetch happens one period after start. A
        // disconnect during the wait still allows one more request.
        delay(period)
        Log.d("ConferenceActivityViewModel", "After Pull silent signals in interval: ${period}")

        try {
            val response = model.vsisService.retrieveSilentSignals(
                model.conferenceSessionInfo(uuid)
            )

            if (response.isSuccessful) {
                // A successful response with a null body emits nothing for that cycle.
                response.body()?.let { flags ->
                    Log.d(
                        "ConferenceActivityViewModel",
                        "emit silent signal successful: " + flags
                    )
                    flowCollector.emit(flags.signals)
                }
            } else {
                Log.d("ConferenceActivityViewModel", "failed to retrieve silent signal")
            }
        } catch (e: java.lang.Exception) {
            // Catching here keeps the loop alive after a failed request.
            Log.e(
                "ConferenceActivityViewModel",
                "Pull silent signal exception: $e.printStackTrace()"
            )
        }
    }
}
