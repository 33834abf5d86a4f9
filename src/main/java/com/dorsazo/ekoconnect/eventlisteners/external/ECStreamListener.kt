package com.dorsazo.ekoconnect.eventlisteners.external

/**
 * Callbacks for live data from the stethoscope. Filtered audio and ECG arrive per packet, and the
 * ECG comes as one array per channel.
 */
public interface ECStreamListener {

    /**
     * This callback is invoked when stream data is received from the Eko Stethoscope.
     *
     * @param filteredAudio The filtered audio data.
     * @param filteredECGChannels The filtered data from each ECG channel.
     */
    public fun onPacketData(
        filteredAudio: ShortArray?,
        filteredECGChannels: Array<ShortArray>
    )

    /**
     * Returns a speaker optimized version of the audio
     */
    public fun upsampledSpeakerOptimizedAudioData(
        audio: ShortArray?
    )


    /**
     * Callback for when skin contact status is updated.
     *
     * @param isOnSkin `true` if the device is in contact with skin, `false` otherwise.
     */
    public fun didUpdateSkinContact(isOnSkin: Boolean)
}
