package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.FieldFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

/**
 * Backed by native memory at pointer. get and set each copy the whole struct,
 * SIZE_OF_EDAUSCULTATIONSTREAMDATA bytes, in one direction.
 */
@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAuscultationStreamData extends JNIPointer {
	public EDAuscultationFilterChannelData unfilteredChannelData = new EDAuscultationFilterChannelData(); ///The unfiltered channel data corresponding to the original input stream
	public EDAuscultationFilterChannelData filteredChannelData = new EDAuscultationFilterChannelData(); /// The filtered channel data corresponding to the filtered input stream.

	public byte upsampledAndSpeakerOptimizedChannelDataCount; /// How large the upsampledAndSpeakerOptimizedChannelData array is.
	// FIELD_SKIP leaves this array out of the native copy. A new array holds only nulls, so every
	// slot stays null until it is assigned.
	public @JniField(flags={FieldFlag.FIELD_SKIP}) EDAuscultationFilterChannelData[] upsampledAndSpeakerOptimizedChannelData = new EDAuscultationFilterChannelData[AuscultationFilterInterface.SIZE_OF_EDAUDIOUPSAMPLINGRATE]; ///The upsampled and speaker optimized channel data corresponding to the upsampled and speaker-optimized audio stream.

	public EDAuscultationFilterChannelData delayedAudioFilteredECGData = new EDAuscultationFilterChannelData(); ///The audio filtered ECG data corresponding to the audio stream.
	public boolean isAdvancedECGSmoothingFilterActive; ///Whether the advanced ECG smoothing filter is active or not.
	public boolean isECGSignalNoise; /// Whether or not the ECG SignalQuality filter determined the signal was noise, or not.

	public boolean isECGSqiAvailable; /// Whether the associated ECGSqiProbabilityGood value is valid.
	public float   ecgSqiProbabilityGood; /// The ECG SQI probability of good SQI output.

	public boolean isAudioSqiAvailable; /// Whether the associated AudioSqiProbabilityGood value is valid.
	public float   audioSqiProbabilityGood; /// The audio SQI probability of good SQI output.

	// ptr must address at least SIZE_OF_EDAUSCULTATIONSTREAMDATA bytes, since get and set copy
	// that many.
	public EDAuscultationStreamData(long ptr) {
		super();
		this.pointer = ptr;
	}
	
	@Override
	public void get() {
		// Copies native to Java; call it after native code has written the struct.
		AuscultationFilterInterface.memmove(this, pointer, AuscultationFilterInterface.SIZE_OF_EDAUSCULTATIONSTREAMDATA);
	}
	@Override
	public void set() {
		// Copies Java to native; call it before native code reads the struct.
		AuscultationFilterInterface.memmove(pointer, this, AuscultationFilterInterface.SIZE_OF_EDAUSCULTATIONSTREAMDATA);
	}
	
}
