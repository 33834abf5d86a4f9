/*
 * Fans one StreamingData snapshot out to the device's outputDataPointListener. Each non-null short
 * array goes to its typed callback and into a keyed map, and each non-null byte payload goes only
 * to its byte callback. The map is sent last, in a single deviceOutputtedData call. Nothing is
 * sent for a null snapshot, and all calls are skipped when no listener is set.
 */
package com.dorsazo.library.device

import com.dorsazo.library.device.enums.EDECGLead
import com.dorsazo.library.models.StreamingData

import java.util.HashMap

/**
 * Handles the incoming streaming data.
 *
 * Processes and dispatches the streaming data to the appropriate listeners.
 *
 * @param streamingData The incoming streaming data.
 */
internal fun handleStreamingData(
    device: EDDevice,
    streamingData: StreamingData?,
) {
    val selectedDevice = device
    // A null snapshot returns before any callback fires; shadowing the parameter gives a non-null
    // value for the rest of the function.
    val streamingData = streamingData ?: return
    // Built fresh on each call, with fixed string keys. An absent channel leaves its key out, so
    // consumers should read a missing key as no data this round.
    val hashmapData = HashMap<String, ShortArray>()

    // Each channel is tested on its own, so a snapshot may carry any subset. Per-channel callbacks
    // fire in the order written here, all before the combined map.
    streamingData.unfilteredAudio?.also { dataPoint ->
        hashmapData["unfilteredAudio"] = dataPoint

        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredAudioShort(dataPoint)
    }

    // Lead one goes out twice, on the generic ECG callback and on the per-lead callback tagged
    // ECGLead1, as the same array instance that the map also holds.
    streamingData.unfilteredEcgLeadOne?.also { rawLead1 ->
        hashmapData["unfilteredECG"] = rawLead1

        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredECGShort(rawLead1)

        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredECGLeadShort(
            rawLead1,
            EDECGLead.ECGLead1,
        )
    }

    // Leads two and three have no generic callback, only the per-lead one.
    streamingData.unfilteredEcgLeadTwo?.also { rawLead2 ->
        hashmapData["unfilteredECGLeadTwo"] = rawLead2

        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredECGLeadShort(
            rawLead2,
            EDECGLead.ECGLead2,
        )
    }

    streamingData.unfilteredEcgLeadThree?.also { rawLead3 ->
        hashmapData["unfilteredECGLeadThree"] = rawLead3
        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredECGLeadShort(
            rawLead3,
            EDECGLead.ECGLead3,
        )
    }

    streamingData.filteredAudio?.also { dataPoint ->
        hashmapData["filteredAudio"] = dataPoint

        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredAudioDataPoint(dataPoint)
    }

    // Filtered lead one follows the unfiltered pattern: a generic callback plus one tagged
    // ECGLead1, stored under filteredECG.
    streamingData.filteredEcgLeadOne?.also { lead1 ->
        hashmapData["filteredECG"] = lead1

        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredECGDataPoint(lead1)

        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredECGLeadDataPoint(
            lead1,
            EDECGLead.ECGLead1,
        )
    }

    streamingData.filteredEcgLeadTwo?.also { lead2 ->
        hashmapData["filteredECGLeadTwo"] = lead2

        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredECGLeadDataPoint(
            lead2,
            EDECGLead.ECGLead2,
        )
    }

    streamingData.filteredEcgLeadThree?.also { lead3 ->
        hashmapData["filteredECGLeadThree"] = lead3

        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredECGLeadDataPoint(
            lead3,
            EDECGLead.ECGLead3,
        )
    }

    // Byte payloads are forwarded to listeners only; they are not added to the map
    streamingData.unfilteredAudioBytes?.also { shortAudioValue ->
        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredAudioByte(
            shortAudioValue,
        )
    }

    // Byte lead one likewise reaches both the generic byte callback and the ECGLead1 per-lead byte
    // callback.
    streamingData.unfilteredEcgLeadOneBytes?.also { shortECGValue ->
        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredECGByte(
            shortECGValue,
        )
        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredECGLeadByte(
            shortECGValue,
            EDECGLead.ECGLead1,
        )
    }

    streamingData.unfilteredEcgLeadTwoBytes?.also { shortECGLead2Value ->
        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredECGLeadByte(
            shortECGLead2Value,
            EDECGLead.ECGLead2,
        )
    }

    streamingData.unfilteredEcgLeadThreeBytes?.also { shortECGLead3Value ->
        selectedDevice.outputDataPointListener?.deviceOutputtedUnfilteredECGLeadByte(
            shortECGLead3Value,
            EDECGLead.ECGLead3,
        )
    }

    streamingData.filteredAudioBytes?.also { shortAudioValue ->
        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredAudioByte(
            shortAudioValue,
        )
    }

    streamingData.filteredEcgLeadOneBytes?.also { shortECGValue ->
        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredECGByte(
            shortECGValue,
        )
        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredECGLeadByte(
            shortECGValue,
            EDECGLead.ECGLead1,
        )
    }

    streamingData.filteredEcgLeadTwoBytes?.also { shortECGLead2Value ->
        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredECGLeadByte(
            shortECGLead2Value,
            EDECGLead.ECGLead2,
        )
    }

    streamingData.filteredEcgLeadThreeBytes?.also { shortECGLead3Value ->
        selectedDevice.outputDataPointListener?.deviceOutputtedFilteredECGLeadByte(
            shortECGLead3Value,
            EDECGLead.ECGLead3,
        )
    }

    // The map is sent only if at least one short-array channel was present, so a snapshot with
    // only byte payloads triggers no deviceOutputtedData. For example, if only filteredAudio is
    // non-null, the map holds one entry, filteredAudio.
    if (hashmapData.isNotEmpty()) selectedDevice.outputDataPointListener?.deviceOutputtedData(hashmapData)
}
