package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAuscultationRecorder {
	public boolean isRecording; //Whether there is an active recording session.
	public boolean initialized; //Whether the recorder has been initialized yet.
	public boolean initializingRecordingSession; //whether or not we are currently initializing a recording sessions.
	public EDWAVFileRecorder unfilteredAudioRecorder = new EDWAVFileRecorder(); //Unfiltered audio WAV recording
	public EDWAVFileRecorder filteredAudioRecorder = new EDWAVFileRecorder(); //Filtered audio WAV recording
	public EDWAVFile speakerOptimizedAudioWAVFile = new EDWAVFile(); //The speaker optimized WAV file.
	public EDWAVFileRecorder unfilteredECGRecorder = new EDWAVFileRecorder(); //Unfiltered ECG WAV recording
	public EDWAVFileRecorder filteredECGRecorder = new EDWAVFileRecorder(); //Filtered ECG WAV recording
	// Native function address, which the native side casts to
	// AuscultationRecordingSessionCompleted.
	public @JniField(cast="AuscultationRecordingSessionCompleted") long RecordingCompletedCallbackMethod; //The callback when a recording completes
	// The mean is meanHeartRateSum divided by meanHeartRateCount; for example, 216 over 3 gives
	// 72. While the count is 0 there is no mean.
	public int meanHeartRateCount; //The heart rates so far
	public int meanHeartRateSum;   //The sum of heart rates so far.
}
