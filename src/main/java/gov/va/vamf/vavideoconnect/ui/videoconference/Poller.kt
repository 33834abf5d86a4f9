/*
 * Contract for a closable source that polls values of T as a Flow.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import kotlinx.coroutines.flow.Flow

interface Poller<T> {
    fun close()
    fun poll(delay: Long): Flow<T>
}
