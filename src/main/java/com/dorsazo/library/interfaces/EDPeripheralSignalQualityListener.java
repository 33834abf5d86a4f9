package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDLibCore;

/**
 * Reports PCG signal quality each time the device updates it.
 */
@Deprecated
public interface EDPeripheralSignalQualityListener {
    /**
     * Callback interface for providing information about a device's PCG signal quality.
     * @param signalQuality the device's updated PCG signal quality.
     */
    void deviceUpdatedSignalQuality(EDLibCore.EDSignalQuality signalQuality);
}
