/*
 * Repeatedly asks the video session service for conference messages and emits each response body
 * as a flow. poll starts a loop on the given dispatcher that waits, rebuilds session details from
 * the shared PexipApi and CallService state, and requests messages only once a conference name and
 * participant id exist. A shared active flag, set by poll and cleared by close, ends the loop at
 * its next check and blocks sends after close. Failed responses are skipped and exceptions are
 * logged, and the loop keeps going in both cases.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService
import gov.va.vamf.vavideoconnect.services.api.vsis.response.VideoConferenceMessage
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import timber.log.Timber

/**
 * Polls for messages
 * @see Poller
 */
class VideoConferenceMessagePoller(private val videoSessionService: VsisService,
                                   private val dispatcher: CoroutineDispatcher)
    : Poller<VideoConferenceMessage?> {
    var active = false

    /**
     * Poll for new messages within the conference
     * @param delay delay between each api call
     * @return flow containing messages
     */
    override fun poll(delay: Long) : Flow<VideoConferenceMessage?> {
        active = true
        return channelFlow {
            while(active) {
                // Waiting before the request means the first messages arrive only after one full
                // delay, e.g. 5000 ms when delay = 5000.
                delay(delay)
                try {
                    val info = sessionInfo()
                    // Before the conference name or participant id is known, no request is made
                    // but the loop keeps polling.
                    if (info.conferenceName.isNotEmpty() && info.participantSessionId.isNotEmpty()
                    ) {
                        val response =
                            videoSessionService.retrieveMessages(sessionInfo())
                        // Checking active again drops a response that arrived after close was
                        // called.
                        if ((response.isSuccessful)  && active) {
                            val messages = response.body()
                            // The body may be null and is emitted as is, which is why the flow's
                            // element type is nullable.
                            send(messages)
                        }
                    }
                }catch (t: Exception) {
                    // An exception from building the info, the request or the send is only logged,
                    // and the loop moves on to the next delay.
                    Timber.tag("ConferenceActivityViewModel").e(t.stackTraceToString())
                }

            }
        }.flowOn(dispatcher)
    }

    /**
     * Close message poller
     */
    override fun close() {
        active = false
        dispatcher.cancel()
    }

    private fun sessionInfo(): ConferenceSessionInfo {
        return ConferenceSessionInfo(
            sessionToken = PexipApi.Conference.sessionToken, conferenceName = PexipApi.Conference.conferenceName,
            referer = PexipApi.Conference.referer, participantSessionId = CallService.participantUuid,
            pin = PexipApi.Conference.conferencePin
        )
    }
}
