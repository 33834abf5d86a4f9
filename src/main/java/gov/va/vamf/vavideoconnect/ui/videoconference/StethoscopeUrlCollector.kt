/*
 * Collects nullable stethoscope live-stream URLs and discards every emitted value without acting
 * on it.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import com.dorsazo.ekoconnect.network.response.LiveStreamURL
import kotlinx.coroutines.flow.FlowCollector

object StethoscopeUrlCollector : FlowCollector<LiveStreamURL?> {
    override suspend fun emit(value: LiveStreamURL?) {
    }
}
