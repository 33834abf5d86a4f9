/*
 * Polls a WebRTC PeerConnection's stats once a second on the IO dispatcher and logs the resolution
 * and bitrate of each stream. It also keeps a sliding window of inbound video packet counters.
 * Each new sample triggers packet-loss checks over 5-sample, 30-sample and timeout-sample spans.
 * High loss asks CallService to renegotiate at a downgraded resolution, and sustained low loss
 * asks for an upgraded one. All state is top-level, so every polled connection shares the same
 * counters and window. While isNegotiating is true, no renegotiation starts.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.RTCStats

/**
 * Window lengths in samples, picked by downspeedAttempts through getTimeout; the same value also
 * caps the size of networkStats.
 */
private val upspeedDelay = arrayOf(30, 60, 120, 300, 600)

/**
 * Incremented on each downgrade and never reset in this code; 0 selects 30, and 4 or more selects
 * 600.
 */
private var downspeedAttempts = 0

var isNegotiating = false

/**
 * Last cumulative counters logged, so printStats can report the difference; one pair is shared by
 * all streams of each direction.
 */
private var totalBitsReceived = 0L
private var totalBitsSent = 0L

/**
 * Oldest sample first; trimmed to getTimeout() entries after each add.
 */
var networkStats: MutableList<Stat> = ArrayList()

private const val TAG = "PeerConnectionStats"
private const val INBOUND_RTP = "inbound-rtp"
private const val OUTBOUND_RTP = "outbound-rtp"
private const val BYTES_SENT = "bytesSent"
private const val BYTES_RECEIVED = "bytesReceived"
private const val PACKETS_LOST = "packetsLost"
private const val PACKETS_RECEIVED = "packetsReceived"
private const val KIND = "kind"
private const val VIDEO = "video"
private const val FRAME_HEIGHT = "frameHeight"
private const val FRAME_WIDTH = "frameWidth"

/**
 * The loop has no exit condition, so cancel the returned Job to stop polling.
 */
fun PeerConnection.startStats(callService: CallService): Job {
    return callService.launch(Dispatchers.IO) {
        while(true) {
            delay(1000)
            updateStats(this@startStats, callService)
        }
    }
}

/**
 * getStats reports asynchronously, and the callback walks every stat in the report.
 */
private fun updateStats(peerConnection: PeerConnection, callService: CallService) {
    peerConnection.getStats { report ->
        run {
            report.statsMap.values.forEach { stats ->
                val track = callService.getTrack(CallService.REMOTE_PRESENTATION_TRACK)?.id()
                // Skips the remote presentation track's inbound stream, so it affects neither
                // logging nor resolution decisions.
                if (stats.type == INBOUND_RTP && track != null && stats.members["trackIdentifier"] == track) return@forEach
                printStats(stats)
                if (stats.type == INBOUND_RTP && stats.members[KIND] == VIDEO) {
                    val timestamp = stats.timestampUs
                    val json = JSONObject(stats.toString())
                    val packetsReceived = json[PACKETS_RECEIVED] as Int
                    val packetsLost = json[PACKETS_LOST] as Int
                    networkStats.add(Stat(timestamp, packetsReceived, packetsLost))

                    // With no downspeeds the window holds 30 samples; after one downspeed it can
                    // grow to 60.
                    if (networkStats.size > getTimeout())
                        networkStats = ArrayList(networkStats.takeLast(getTimeout()))
                    analyzeStats(callService)
                }
            }
        }
    }
}

private fun analyzeStats(callService: CallService) {
    val dropLimit30s = 0.02
    val dropLimit5s = 0.25
    val upgradeLimit = 0.01

    // The 5-sample check compares samples four intervals apart, from networkStats[size-5] to the
    // last sample.
    if (networkStats.size >= 5) {
        val toDiff = networkStats.last()
        val fromDiff = networkStats[networkStats.size - 5]
        calculateStatDiff(fromDiff, toDiff)?.let { diff ->
            if (!isNegotiating)
                // Example: 30 received and 12 lost gives 12/42 ≈ 0.29, which is above 0.25, so a
                // downgrade is tried. A null downgradedResolution means nothing happens.
                if (diff["packetLossRatio"]!! > dropLimit5s) {
                    callService.currentResolution.downgradedResolution?.let{ resolution ->
                        Log.i(TAG, "Downspeeding")
                        // Each downgrade lengthens the window required before an upgrade.
                        downspeedAttempts++
                        callService.renegotiate(resolution)
                    }
                }
            Log.i(TAG,"5 second ratio: ${diff["packetLossRatio"]}!")
        }
        // A longer span with a tighter 2% limit; this check can fire in the same pass as the
        // 5-sample one.
        if (networkStats.size >= 30) {
            val fromDiff30 = networkStats[networkStats.size - 30]
            calculateStatDiff(fromDiff30, toDiff)?.let { diff ->
                if (!isNegotiating)
                    if (diff["packetLossRatio"]!! > dropLimit30s) {
                        callService.currentResolution.downgradedResolution?.let{ resolution ->
                            Log.i(TAG, "Downspeeding")
                            downspeedAttempts++
                            callService.renegotiate(resolution)
                        }
                    }
                Log.i(TAG,"30 second ratio: ${diff["packetLossRatio"]}!")
            }
        }
        // Because the window is trimmed to getTimeout(), an upgrade is only considered once the
        // window is full.
        if (networkStats.size >= getTimeout()) {
            val fromDiffTimeout = networkStats[networkStats.size - getTimeout()]
            calculateStatDiff(fromDiffTimeout, toDiff)?.let { diff ->
                if (!isNegotiating)
                    if (diff["packetLossRatio"]!! < upgradeLimit) {
                        callService.currentResolution.upgradedResolution?.let{ resolution ->
                            Log.i(TAG, "Upspeeding")
                            callService.renegotiate(resolution)
                        }
                    }
                Log.i(TAG,"${getTimeout()} (timeout) second ratio: ${diff["packetLossRatio"]}!")
            }
        }
    }
}

/**
 * Returns null when no new packets arrived, which skips that check. Example: received 1000→1100
 * and lost 5→7 gives 2/102 ≈ 0.0196.
 */
private fun calculateStatDiff(older: Stat, newer: Stat): Map<String, Double>? {
    val packetsReceivedDiff = newer.packetsReceived - older.packetsReceived
    if (packetsReceivedDiff > 0) {
        val packetsLostDiff = (newer.packetsLost - older.packetsLost).toDouble()
        return mapOf(
            "packetsLost" to packetsLostDiff,
            "packetLossRatio" to (packetsLostDiff / (packetsReceivedDiff + packetsLostDiff))
        )
    }
    return null
}

/**
 * Logs only stats that carry frame width, frame height and a byte counter.
 */
private fun printStats(stats: RTCStats) {
    when (stats.type) {
        INBOUND_RTP -> {
            val frameWidth = stats.members[FRAME_WIDTH]
            val frameHeight = stats.members[FRAME_HEIGHT]
            val bytesReceived = stats.members[BYTES_RECEIVED]
            if (frameWidth != null && frameHeight != null && bytesReceived != null) {
                val bitsReceived = bytesReceived.toString().toLong() * 8
                // Example: bytes 250000→375000 is 1,000,000 bits, logged as 1000 kbps. The first
                // call counts everything since the stream began.
                val kbps = ((bitsReceived - totalBitsReceived).toDouble() / 1000).toInt()
                totalBitsReceived = bitsReceived
                Log.i(TAG, "Incoming WxH: ${frameWidth}x${frameHeight}. Bitrate: $kbps kbps.")
            }
        }

        OUTBOUND_RTP -> {
            val frameWidth = stats.members[FRAME_WIDTH]
            val frameHeight = stats.members[FRAME_HEIGHT]
            val bytesSent = stats.members[BYTES_SENT]
            if (frameWidth != null && frameHeight != null && bytesSent != null) {
                val bitsSent = bytesSent.toString().toLong() * 8
                val kbps = ((bitsSent - totalBitsSent).toFloat() / 1000).toInt()
                totalBitsSent = bitsSent
                Log.i(TAG, "Outgoing WxH: ${frameWidth}x${frameHeight}. Bitrate: $kbps kbps.")
            }
        }
    }
}

// The wait before trying to upspeed grows with each downspeed, capped at the last entry.
private fun getTimeout(): Int {
    return try {
        // An index past the end falls back to the last entry, so 7 attempts still gives 600.
        upspeedDelay[downspeedAttempts]
    } catch (indexOutOfBounds: IndexOutOfBoundsException) {
        upspeedDelay.last()
    }
}
