package com.dorsazo.library.ota;

/**
 * What a bootloader handler asks of the update that owns it.
 */
public interface OTAFUHandlerCallback {

    /** Whether a second image (for a dual-application device) follows this one. */
    boolean isSecondFileUpdateNeeded();

    /** Stores and returns the address of the device being updated, or null when not kept. */
    String saveAndReturnDeviceAddress();

    void setFileUpgradeStarted(boolean status);
}
