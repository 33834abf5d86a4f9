package com.dorsazo.library.jni.callbacks;

import com.pelbefen.filter.AuscultationRecordingCompletedCallback;

/**
 * Told when a recording session completes. It is the filters' recording-completed callback, so an
 * implementation can be handed to AuscultationManager.recordingCompletedCallback.
 */
public interface AuscultationRecordingSessionCompleted extends AuscultationRecordingCompletedCallback {
	void onRecordingSessionComplete();

	@Override
	default void onAuscultationRecordingCompleted() {
		onRecordingSessionComplete();
	}
}
