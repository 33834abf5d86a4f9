package com.dorsazo.library.ota;

import android.os.Bundle;

/**
 * A firmware update run by a bootloader handler: prepareFileWrite starts it, and each response
 * of the bootloader arrives in processOTAStatus together with the command it answers.
 */
public interface OTA {

    void prepareFileWrite();

    /**
     * @param lastState the command the handler sent last, as stored under PREF_BOOTLOADER_STATE
     * @param extras    the response's status code and data (OTAResponseReceiver_v0 keys)
     */
    void processOTAStatus(String lastState, Bundle extras);

    void setPrepareFileWriteEnabled(boolean enabled);

    void setProgressBarPosition(int position);
}
