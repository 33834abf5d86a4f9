package com.dorsazo.library.interfaces;

/**
 * The current volume arrives as a plain int.
 */
@Deprecated
public interface EDPeripheralVolumeListener {
    /**
     * Callback interface for providing information about a device's current volume level.
     * @param currentVolume the current volume.
     */
    void deviceUpdatedVolumeLevel(int currentVolume);
}
