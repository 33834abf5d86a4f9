/*
 * Rates call quality from packet loss on a PeerConnection's incoming audio and video. start posts
 * a task on the main looper, and each run launches an IO coroutine on the call service that
 * fetches stats. The coroutine compares the cumulative counts with an older sample from a ring of
 * delta slots and turns the worse stream's loss ratio into a ConnectionQuality. A new rating is
 * pushed to the returned SingleLiveEvent only when it changes, and the task re-posts itself after
 * the coroutine finishes until stop bumps the generation counter.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.os.Handler
import android.os.Looper
import gov.va.vamf.vavideoconnect.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.RTCStats
import timber.log.Timber

class ConnectionMonitor(
    private val interval: Long,
    delta: Int
) {
    companion object {
        const val TAG = "ConnectionMonitor"

        const val MEMBER_STAT_ID = "trackIdentifier"

        private const val KIND = "kind"
        private const val INBOUND_RTP = "inbound-rtp"
        private const val OUTBOUND_RTP = "outbound-rtp"
        private const val PACKETS_LOST = "packetsLost"
        private const val PACKETS_RECEIVED = "packetsReceived"

        /**
         * Exclusive upper bounds on the dropped share of packets: below 1% is GOOD, below 3% OKAY,
         * below 10% BAD, else TERRIBLE.
         */
        private const val THRESHOLD_GOOD = 0.01
        private const val THRESHOLD_OKAY = 0.03
        private const val THRESHOLD_BAD = 0.1
    }

    private data class Packets(
        val received: Int = 0,
        val dropped: Int = 0
    )

    private data class ConferenceStats(
        val audio: Packets,
        val video: Packets
    )

    private lateinit var callService: CallService

    private val connection: SingleLiveEvent<ConnectionQuality> = SingleLiveEvent()
    private val handler = Handler(Looper.getMainLooper())
    private var isRunning = false
    /**
     * Each run captures this at launch and re-posts only if it is unchanged, so a fetch still in
     * flight during stop or a restart can't start a second chain.
     */
    @Volatile
    private var generation = 0

    /**
     * Advanced once per run after both streams are checked, so audio and video use the same slot;
     * it, quality and the rings keep their values across restarts.
     */
    internal var index = 0
    internal var quality = ConnectionQuality.UNKNOWN

    /**
     * With delta 3, the run at index 2 compares against slot 0, written two runs earlier; unfilled
     * slots hold zeros, so early ratios cover totals since the stream began.
     */
    private val video = Array(delta) { Packets() }
    private val audio = Array(delta) { Packets() }

    private lateinit var peerConnection: PeerConnection

    fun start(peerConnection: PeerConnection, callService: CallService): SingleLiveEvent<ConnectionQuality> {
        if (isRunning) {
            stop()
        }
        this.peerConnection = peerConnection
        this@ConnectionMonitor.callService = callService
        isRunning = true

        handler.post(task)
        return connection
    }

    fun stop() {
        handler.removeCallbacks(task)
        isRunning = false
        generation++
    }

    private val task = object: Runnable {
        override fun run() {
            val runnable = this
            val session = generation
            callService.launch(Dispatchers.IO) {
                val stats = asyncGetVideoStats()
                val connectionQuality = checkCallQuality(stats)

                // checkPackets never returns UNKNOWN, so the first run always posts.
                if (quality != connectionQuality) {
                    connection.postValue(connectionQuality)
                }
                quality = connectionQuality
                index = next()

                Timber.tag(TAG).d("Connection Quality: ${connectionQuality.name}")
                // Re-posting after completion makes interval the gap between runs, not a fixed
                // rate.
                if (isRunning && session == generation) {
                    handler.postDelayed(runnable, interval)
                }
            }
        }
    }

    /**
     * Enum order is UNKNOWN, GOOD, OKAY, BAD, TERRIBLE, so the larger rating is the worse one.
     */
    private fun checkCallQuality(stats: ConferenceStats): ConnectionQuality {
        val audioQuality = checkPackets(stats.audio, ConnectionType.AUDIO)
        val videoQuality = checkPackets(stats.video, ConnectionType.VIDEO)

        // Worse connection wins
        return if (videoQuality > audioQuality) videoQuality else audioQuality
    }

    private fun checkPackets(current: Packets, connectionType: ConnectionType): ConnectionQuality {
        val isVideo = connectionType == ConnectionType.VIDEO

        val next = next()
        val previous = if (isVideo) {
            video[next]
        } else {
            audio[next]
        }
        // Counts are cumulative, so subtracting gives loss within the window; e.g. 970 received
        // and 30 dropped gives 0.03, not below THRESHOLD_OKAY, so BAD.
        val dropped = current.dropped - previous.dropped
        val received = current.received - previous.received
        val deltaRatio = ratio(received, dropped)

        if (connectionType == ConnectionType.VIDEO) {
            // With delta 1, index and next are both slot 0, so the comparison is with the previous
            // run.
            video[index] = current
        } else {
            audio[index] = current
        }

        return when {
            deltaRatio < THRESHOLD_GOOD -> ConnectionQuality.GOOD
            deltaRatio < THRESHOLD_OKAY -> ConnectionQuality.OKAY
            deltaRatio < THRESHOLD_BAD -> ConnectionQuality.BAD
            else -> ConnectionQuality.TERRIBLE
        }
    }

    private suspend fun asyncGetVideoStats(): ConferenceStats {
        return suspendCoroutine {
            peerConnection.getStats { report ->
                var websocketVideo: Packets? = null
                var websocketAudio: Packets? = null

                // Among inbound streams of one kind with traffic, the last one iterated wins; a
                // kind with none counts as zeros.
                report.statsMap.values.forEach { stat ->
                    if (isIncoming(stat, ConnectionType.VIDEO)) {
                        val packets = extractPackets(stat)
                        val total = packets.received + packets.dropped
                        if (total > 0) {
                            websocketVideo = packets
                        }
                    } else if (isIncoming(stat, ConnectionType.AUDIO)) {
                        val packets = extractPackets(stat)
                        val total = packets.received + packets.dropped
                        if (total > 0) {
                            websocketAudio = packets
                        }
                    }
                }

                Timber.tag(TAG).d("Async: Video Packets: ${websocketVideo?.received}, ${websocketVideo?.dropped}; Audio packets: ${websocketAudio?.received}, ${websocketAudio?.dropped}")
                val conferenceStats = ConferenceStats(websocketAudio ?: Packets(), websocketVideo ?: Packets())
                it.resume(conferenceStats)
            }
        }
    }

    private fun isIncoming(stats: RTCStats, connectionType: ConnectionType): Boolean {
        return stats.type == INBOUND_RTP && stats.members[KIND] == connectionType.toString()
    }

    private fun isOutgoing(stats: RTCStats, connectionType: ConnectionType): Boolean {
        return stats.type == OUTBOUND_RTP && stats.members[KIND] == connectionType.toString()
    }

    private fun isPresentation(stats: RTCStats): Boolean {
        val trackId = callService.getTrack(CallService.REMOTE_PRESENTATION_TRACK)?.id()
        return stats.type == INBOUND_RTP && trackId != null && stats.members[MEMBER_STAT_ID] == trackId
    }

    private fun extractPackets(stats: RTCStats?): Packets {
        if (stats == null) {
            return Packets()
        }
        // Parses the stats' string form as JSON and casts both counters to Int.
        val json = JSONObject(stats.toString())
        val received = json.get(PACKETS_RECEIVED) as Int
        val dropped = json.get(PACKETS_LOST) as Int

        Timber.tag(TAG).d("Extracted Packets: $received, $dropped")

        return Packets(received, dropped)
    }

    /**
     * A window with no packets gives 0.0 and rates GOOD.
     */
    private fun ratio(received: Int, dropped: Int): Double {
        val delta = received + dropped
        if (delta == 0) {
            return 0.0
        }
        return dropped.toDouble() / delta
    }

    /**
     * The wrapped slot is the oldest sample and the one the next run overwrites.
     */
    private fun next(): Int {
        val next = index + 1
        if (next < video.size) {
            return next
        }
        return 0
    }
}
