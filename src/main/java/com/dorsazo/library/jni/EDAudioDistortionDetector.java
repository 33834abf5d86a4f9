package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;

/**
 * HawtJNI mirrors this class as a native struct and copies fields by name, so each field name and
 * type must match the native struct member.
 */
@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAudioDistortionDetector {
	/// Whether the filter is initialized.
	public boolean 	      initialized; 
	/// Window size for distortion detection.
	public short   	  	  winLen; 
	/// Number of consecutive windows with distortion before we declare distortion.
	public short	  	  distDurThresh; 
	/// Edge reduction (in percent) relative to peak in first window with distortion before distortion is flagged.
	float			  distRedThresh; 
	/// Current magnitude of gain.
	public float	  	  currentGain; 
	/// If so, there is an active distortion having been detected.  False when we exit an active distortion state.
	public boolean	  	  isDistortion; 
	/// Up to how many windows to keep the state buffer.
	public short	  	  winCount; 
	/// Windows elapsed since distortion was last found.  Keep track for the purpose of knowing when distortion fully went away.
	public short	  	  belowThreshCount;

	public boolean        isDistortionPresent; 
	/// State buffer with a recorded history of being above the distortion threshold or not.
	public byte[] stateBuffer = new byte[AuscultationFilterInterface.EDAudioDistortionDetectorTransitionCount];
	/// The current sample.
	public float        	 currentSample; 
	public boolean        	 state; 

	public short Fs; 
	/// The function to call to notify changes in audio distortion level.
	public @JniField(cast="DidUpdateAudioDistortionLevel") long distortionUpdateCallbackMethod;
}
