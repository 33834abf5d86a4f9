/*
 * Deprecated callback contract that receives events from an automatic recording flow. These
 * include on-body and off-body changes, a countdown in seconds, the recording start with its
 * index, poor signal, timeout, windowing and notification payloads.
 */
package com.dorsazo.library.interfaces;

import java.util.Map;

@Deprecated
public interface EDAutoRecordManagerListener {

    void onInitialized();
    void onPreparingForOffBody();
    void onPreparingToRecord();
    void onDeviceOffBody();
    void onDeviceOnBody();
    void onIntermission();
    void onRecordingCountdown(int countdownSeconds);
    void onStartedRecording(long index);
    void onPoorSignal();
    void onTimeout();

    void onWindowingStart();

    void onWindowingInProgress();

    void onRecordingNotification(Map<String, String> payload);
}
