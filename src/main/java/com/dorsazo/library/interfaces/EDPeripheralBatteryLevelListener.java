package com.dorsazo.library.interfaces;

/**
 * The battery level arrives as a float percentage, not an int.
 */
@Deprecated
public interface EDPeripheralBatteryLevelListener {
    /**
     * Callback interface for providing information about a device's battery level.
     * @param batteryPercentage the device's current battery level.
     */
    void deviceUpdatedBatteryLevel(float batteryPercentage);
}
