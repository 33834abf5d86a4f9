/*
 * Receives each polled message batch and publishes it only when the message count has changed and
 * the poller is still active. The sorted batch is posted to the view model and kept as its copy
 * for the next comparison.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import gov.va.vamf.vavideoconnect.services.api.vsis.response.VideoConferenceMessage

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.FlowCollector

internal class PollingCollector(
    private val viewModel: ConferenceActivityViewModel,
) : FlowCollector<VideoConferenceMessage?> {
    override suspend fun emit(value: VideoConferenceMessage?) {
        // A null batch is skipped. Changes are detected only by size, so a batch with the same
        // count but different contents is ignored.
        if (value != null && viewModel.waitingRoomMessages.size != value.messages.size) {
            if (viewModel.poller.active) {
                // Sorts newest first. A createDateTime that is not ISO-formatted throws out of
                // emit.
                val responseMessages = value.messages.sortedByDescending { message ->
                    LocalDateTime.parse(message.createDateTime,
                        DateTimeFormatter.ISO_DATE_TIME)
                }
                viewModel.messages.postValue(responseMessages)
                // Keeping the sorted list means the next size check compares against what was
                // shown.
                viewModel.waitingRoomMessages = responseMessages
            }
        }
    }
}
