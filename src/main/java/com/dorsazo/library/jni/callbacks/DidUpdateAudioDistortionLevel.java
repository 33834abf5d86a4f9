package com.dorsazo.library.jni.callbacks;

/**
 * Told when the audio distortion level changes.
 */
public interface DidUpdateAudioDistortionLevel {
	long onDistortionLevelUpdate(long distortionLevel);
}
