package com.dorsazo.library.interfaces;

/**
 * Adds three ways a start command can be rejected to the base record callbacks: no stream, a time
 * outside the allowed range, or a recording already streaming.
 */
public interface EDStartRecordingListener extends EDBaseRecordListener {

    /**
     * Signifies that the device does not have recorded audio currently streaming to the app.
     * Occurs when "start recording" command is sent while audio is not currently streaming to the
     * device or already streaming to the app.
     */
    void noStreamFromDevice();

    /**
     * Signifies that the input recording time (seconds) was out of range.
     * Occurs when a "start recording" command is sent with a recording length
     * less than the min allowed or more than the max allowed.
     */
    void onInvalidInputTime();

    /**
     * Signifies that the device has recorded audio currently streaming to the app. Occurs when
     * "start recording" is sent while a recording is currently in progress.
     */
    void recordedAudioCurrentlyStreamingToDevice();
}
