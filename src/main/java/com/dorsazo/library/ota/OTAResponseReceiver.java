package com.dorsazo.library.ota;

import android.content.BroadcastReceiver;

/**
 * This is a broadcast receiver that also owns a timer. Subclasses must stop that timer in
 * cancelTimer.
 */
public abstract class OTAResponseReceiver extends BroadcastReceiver {

    /**
     * Cancels the timer
     */
    public abstract void cancelTimer();
}
