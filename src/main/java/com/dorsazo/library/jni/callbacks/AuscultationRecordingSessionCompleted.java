package com.dorsazo.library.jni.callbacks;

import com.pelbefen.filter.AuscultationRecordingCompletedCallback;

/**
 * Told when a recording session completes. It is the filters' recording-completed callback, so an
 * implementation can be handed to AuscultationManager.recordingCompletedCallback. Native code calls
 * onRecordingSessionComplete with no arguments and takes a long back.
 */
public interface AuscultationRecordingSessionCompleted extends AuscultationRecordingCompletedCallback {
	long onRecordingSessionComplete();

	@Override
	default void onAuscultationRecordingCompleted() {
		onRecordingSessionComplete();
	}
}
