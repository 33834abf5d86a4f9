/*
 * Declares the Java entry points into the eko-native-filters library through HawtJNI annotations.
 * They cover a CRC-16, the auscultation manager's lifecycle, audio and ECG decoding, per-sample
 * processing, recording control, filter settings, and raw memory helpers for struct copies.
 * Initializing the class loads the library and then runs init, which fills the CONSTANT fields
 * from native values. Struct arguments are copied between Java objects and native memory by the
 * generated glue. NO_IN skips copying a Java argument in, NO_OUT skips copying it back, and
 * BY_VALUE hands native code a copy. Arguments cast to pointer types are raw native addresses held
 * in a long.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ArgFlag;
import org.fusesource.hawtjni.runtime.FieldFlag;
import org.fusesource.hawtjni.runtime.JniArg;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;
import org.fusesource.hawtjni.runtime.JniMethod;
import org.fusesource.hawtjni.runtime.Library;
import org.fusesource.hawtjni.runtime.MethodFlag;

@JniClass
public class AuscultationFilterInterface {
    static final private Library LIBRARY = new Library("eko-native-filters", AuscultationFilterInterface.class);
    /**
     * Keeps a CallbackMethods instance in a static field, so it stays reachable for as long as
     * this class is loaded.
     */
    static final private Object CALLBACKS = new CallbackMethods();

    static {
        // The library must load before init() runs, because init is itself native. Calling it
        // first would fail with UnsatisfiedLinkError.
        LIBRARY.load();
        init();
    }
	
    @JniMethod(flags = {MethodFlag.CONSTANT_INITIALIZER})
    private static native void init();

	/**
	 * Runs over the first length bytes of data, starting from initialValue. Because Java short is
	 * signed, a CRC above 0x7FFF comes back negative; mask with 0xFFFF to get the unsigned value.
	 */
	public static native short crc16_ccitt(
			byte[] data,
			int length,
			short initialValue);
			
			//	EDAuscultationManager functions

	public static native void EDAuscultationManagerInit(
			EDAuscultationManager auscultationManager,
			@JniArg(cast="void *") long getHardwareInfoCallback,
			boolean enableAudioSignalQualityFilter,
			boolean enableECGSignalQualityFilter,
			int frequencyCutoff);
			
	public static native void EDAuscultationManagerReset(
			EDAuscultationManager auscultationManager,
			boolean defaultPacketSize);
			
	public static native void EDAuscultationManagerCleanUp(
			EDAuscultationManager auscultationManager);
			
	/**
	 * All eight short arrays and the float array are output only. NO_IN means their current
	 * contents are not sent to native code. CRITICAL pins each array with
	 * GetPrimitiveArrayCritical, so the native side must not block or call back into Java while
	 * they are held.
	 */
	public static native void EDAuscultationManagerGetStreamValues(
			int streamDataCount,
			int streamDataIndex, 
			int starPositionStreamDataIndex, 
			@JniArg(flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) short[] predictedValues1,
			@JniArg(flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) short[] predictedValues2,
			@JniArg(flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) short[] predictedValues3,
			@JniArg(flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) short[] stepSizeIndexes1,
			@JniArg(flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) short[] stepSizeIndexes2,
			@JniArg(flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) short[] stepSizeIndexes3,
			@JniArg(flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) short[] stepSizeIndexes4,
			@JniArg(flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) float[] channelGainValues);
			
	/**
	 * METHOD_SKIP stops HawtJNI from generating native glue for this declaration.
	 */
	@JniMethod(flags = {MethodFlag.METHOD_SKIP})
	public static native void EDAuscultationManagerGetStreamData(EDAuscultationStreamData[] edAuscultationStreamData);

	/**
	 * Returns the address of a native EDAuscultationStreamData as a long. To read it from Java,
	 * use the memmove overload that takes an EDAuscultationStreamData as dest with n =
	 * SIZE_OF_EDAUSCULTATIONSTREAMDATA. The input byte arrays are NO_OUT, so native writes to them
	 * are not copied back.
	 */
	@JniMethod(cast="EDAuscultationStreamData *")
	public static native long EDAuscultationManagerDecodeAudioData(
			EDAuscultationManager self,
			int channel,
			@JniArg(flags={ArgFlag.NO_OUT}) byte[] bodySignalDataS2,
			int numberOfBodySignalSamplesS2,
			@JniArg(flags={ArgFlag.NO_OUT}) byte[] bodySignalDataS1, 
			int numberOfBodySignalSamplesS1, 
			@JniArg(flags={ArgFlag.NO_OUT}) byte[] ecgData, 
			boolean isUnitTest);

	/**
	 * Takes the same inputs as EDAuscultationManagerDecodeAudioData and adds NO_IN output arrays.
	 * Their starting contents are not sent to native code, but the values native code writes are
	 * copied back after the call.
	 */
	@JniMethod(cast="EDAuscultationStreamData *")
	public static native long EDAuscultationManagerDecodeAudioDataWithStreamValues(
			EDAuscultationManager self,
			int channel,
			@JniArg(flags={ArgFlag.NO_OUT}) byte[] bodySignalDataS2,
			int numberOfBodySignalSamplesS2,
			@JniArg(flags={ArgFlag.NO_OUT}) byte[] bodySignalDataS1, 
			int numberOfBodySignalSamplesS1, 
			@JniArg(flags={ArgFlag.NO_OUT}) byte[] ecgData, 
			boolean isUnitTest,
			@JniArg(flags={ArgFlag.NO_IN}) short[] predictedValuesS2,
			@JniArg(flags={ArgFlag.NO_IN}) short[] predictedValuesS1,
			@JniArg(flags={ArgFlag.NO_IN}) short[] predictedValuesECG,
			@JniArg(flags={ArgFlag.NO_IN}) short[] lungStepSizeIndexesS2,
			@JniArg(flags={ArgFlag.NO_IN}) short[] lungStepSizeIndexesS1,
			@JniArg(flags={ArgFlag.NO_IN}) short[] heartStepSizeIndexes,
			@JniArg(flags={ArgFlag.NO_IN}) short[] lung2StepSizeIndexes,
			@JniArg(flags={ArgFlag.NO_IN}) float[] channelGainValues);
			
	/**
	 * Each short sample is paired with a boolean flag telling whether that sample is present. The
	 * results go into streamData, which is copied in before the call and back after it.
	 */
	public static native void EDAuscultationManagerProcessSamples(
			EDAuscultationManager self,
			boolean hasLungsSample, 
			short lungsSample, 
			boolean hasHeartSample,
			short heartSample, 
			EDAuscultationStreamData streamData);

	/**
	 * Same shape as EDAuscultationManagerProcessSamples, plus a third flagged sample named lungs2.
	 */
	public static native void EDAuscultationManagerProcessSamplesLead2(
			EDAuscultationManager self,
			boolean hasLungsSample, 
			short lungsSample, 
			boolean hasHeartSample,
			short heartSample,
			boolean hasLungs2Sample, 
			short lungs2Sample, 
			EDAuscultationStreamData streamData);
			
	public static native void EDAuscultationManagerFreeStreamData();
			
	/**
	 * recordingData is a raw native address cast to void*, not a Java object.
	 */
	public static native void EDAuscultationManagerStartRecordingData(
			EDAuscultationManager self,
			short channel,
			@JniArg(cast="void *") long recordingData);

	public static native void EDAuscultationManagerCompleteRecordingData(
			EDAuscultationManager self);

	/**
	 * self is BY_VALUE, so native code works on a copy of the manager struct. recordingData is a
	 * struct argument that is copied in and back out.
	 */
	public static native void EDAuscultationManagerCopyRecordingDataToPointer(
			@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationManager self,
			int channel,
			EDAuscultationRecordingData recordingData);

	public static native void EDAuscultationManagerCleanUpRecordingPointer(
			EDAuscultationRecordingData edAuscultationRecordingData);

	public static native void EDAuscultationManagerDeleteRecordingData(
			EDAuscultationManager self);

	/**
	 * Fills three ADPCMStateT structs, one each for S2, S1 and ECG. Each Java object is copied to
	 * native memory before the call and read back after it.
	 */
	public static native void EDAuscultationManagerGetADPCMStates(
			ADPCMStateT s2,
			ADPCMStateT s1,
			ADPCMStateT ecg);

	/**
	 * This and the other queries marked BY_VALUE read from a copy of the manager struct, so they
	 * cannot change the Java object.
	 */
	public static native boolean EDAuscultationManagerIsECGSignalInverted(
			@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationManager self
			);

	public static native boolean EDAuscultationManagerIsAudioSignalQualityFilterEnabled(
			@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationManager self
			);

	public static native boolean EDAuscultationManagerIsECGSignalQualityFilterEnabled(
			@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationManager self
			);

	/**
	 * resetComplete is the address of a native int, for example memory obtained from malloc. It
	 * cannot be a Java variable.
	 */
	public static native boolean EDAuscultationManagerEnableAudioSignalQualityFilter(
			EDAuscultationManager self,
			@JniArg(cast="int *") long resetComplete
			);

	/**
	 * Takes the same int* resetComplete argument as the audio variant above.
	 */
	public static native boolean EDAuscultationManagerEnableECGSignalQualityFilter(
			EDAuscultationManager self,
			@JniArg(cast="int *") long resetComplete
			);

	public static native void EDAuscultationManagerDisableAudioSignalQualityFilter(
			EDAuscultationManager self);
	
	public static native void EDAuscultationManagerDisableECGSignalQualityFilter(
			EDAuscultationManager self);

	public static native int EDAuscultationManagerGetMainsFilterFrequency(
			@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationManager self);

	public static native void EDAuscultationManagerSetMainsFilterFrequency(
			EDAuscultationManager self,
			int mainsFilterFrequency);

	/**
	 * The callback is passed as a raw native function address cast to void*.
	 */
	public static native void EDAuscultationManagerSetAudioDistortionCallbackMethod(
			EDAuscultationManager self,
			@JniArg(cast="void *") long AudioDistortionCallbackMethod);

	public static native boolean EDAuscultationManagerRecordingDataExistsForChannel(
			@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationManager self,
			int channel);

	public static native void EDAuscultationManagerInvertECGSignal(
			EDAuscultationManager self,
			boolean shouldInvertECGSignal);

	public static native float EDAuscultationManagerGetAudioVolumeBoostLevel(
			@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationManager self
			);

	public static native void EDAuscultationManagerSetAudioVolumeBoostLevel(
			EDAuscultationManager self,
			float volumeBoostLevel);

	public static native void EDAuscultationManagerRender1MillivoltECGReferencePulse(
            EDAuscultationManager auscultationManager);

	public static native boolean EDAuscultationManagerAudioSignalDistorted(
		@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationManager self	
		);

	/**
	 * The four results are written through raw addresses whose memory must match the C types bool,
	 * float, float and short, in that order.
	 */
	public static native void EDAuscultationManagerGetRecordingSessionStatus(
			@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationManager self,
			@JniArg(cast="bool *") long isRecording,
			@JniArg(cast="float *") long normalizedDuration,
			@JniArg(cast="float *") long durationProgress,
			@JniArg(cast="short *") long savingRecordingStatus
	);

/* Begin EDHardwareInfo ********************************************************************************/

	@JniField(accessor="sizeof(EDHardwareInfo)", flags={FieldFlag.CONSTANT})
	static public short SIZE_OF_EDHARDWAREINFO;
	
	/**
	 * Copies n bytes from the Java EDHardwareInfo into native memory at dest. Use
	 * SIZE_OF_EDHARDWAREINFO as n so the whole struct is copied and nothing past it is written.
	 */
	public static native void memmove(
			@JniArg(cast="void *", flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) long dest,
			@JniArg(cast="const void *", flags = {ArgFlag.NO_OUT, ArgFlag.CRITICAL}) EDHardwareInfo src,
			@JniArg(cast="size_t") long n);

	/**
	 * Reverse direction: fills the Java EDHardwareInfo from n bytes at the native address src. n
	 * should not exceed SIZE_OF_EDHARDWAREINFO.
	 */
	public static native void memmove(
			@JniArg(cast="void *", flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) EDHardwareInfo dest,
			@JniArg(cast="const void *", flags = {ArgFlag.NO_OUT, ArgFlag.CRITICAL}) long src,
			@JniArg(cast="size_t") long n);

	/**
	 * Returns a raw native address as a long; as with C malloc, zero means the allocation failed.
	 */
	@JniMethod(cast="void *")
	public static native long malloc(
			@JniArg(cast="size_t") long size);
							
/* End EDHardwareInfo   *******************************************************************************/

/* Begin EDAuscultationStreamData **********************************************************************/

	@JniField(accessor="sizeof(EDAuscultationStreamData)", flags={FieldFlag.CONSTANT})
	static public short SIZE_OF_EDAUSCULTATIONSTREAMDATA;

	/**
	 * Copies a Java EDAuscultationStreamData into native memory at dest. Use
	 * SIZE_OF_EDAUSCULTATIONSTREAMDATA as n.
	 */
	public static native void memmove(
			@JniArg(cast="void *", flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) long dest,
			@JniArg(cast="const void *", flags = {ArgFlag.NO_OUT, ArgFlag.CRITICAL}) EDAuscultationStreamData src,
			@JniArg(cast="size_t") long n);

	/**
	 * Fills a Java EDAuscultationStreamData from native memory. This is how the pointer returned
	 * by the decode calls is read.
	 */
	public static native void memmove(
			@JniArg(cast="void *", flags = {ArgFlag.NO_IN, ArgFlag.CRITICAL}) EDAuscultationStreamData dest,
			@JniArg(cast="const void *", flags = {ArgFlag.NO_OUT, ArgFlag.CRITICAL}) long src,
			@JniArg(cast="size_t") long n);

	/**
	 * streamData is passed by value, so printing works on a copy. The three flags select what is
	 * printed.
	 */
	public static native void EDAuscultationManagerPrintStreamData(
			@JniArg(flags={ArgFlag.BY_VALUE}) EDAuscultationStreamData streamData,
			boolean resume, 
			boolean printMetaData,
			boolean printData);
								
/* End EDAuscultationStreamData   *******************************************************************************/

	@JniField(flags={FieldFlag.CONSTANT})
	static public int EDUnfilteredRecordingPrefixDataDuration;

	/**
	 * This and the neighbouring CONSTANT fields are set from same-named native symbols when init()
	 * runs. Assigning them in Java does not change the native values.
	 */
	@JniField(flags={FieldFlag.CONSTANT})
	static public short EDHardwareECGSamplingRate;

	@JniField(flags={FieldFlag.CONSTANT})
	static public short EDHardwareAudioSamplingRate;
	
	@JniField(flags={FieldFlag.CONSTANT})
	static public byte EDAudioDistortionDetectorTransitionCount;

	@JniField(flags={FieldFlag.CONSTANT})
	static public float EDDefaultSpeakerOptimizedAudioGain;

	@JniField(flags={FieldFlag.CONSTANT})
	static public byte EDAudioUpsamplingRate;

	@JniField(flags={FieldFlag.CONSTANT})
	static public short EDOneMillivoltECGSignalAmplitude;

	@JniField(flags={FieldFlag.CONSTANT})
	static public int EDHeartRateAlgorithmsNumberRecentHeartRates;

	@JniField(flags={FieldFlag.CONSTANT})
	static public int EDAudioDelaySamples;

	@JniField(flags={FieldFlag.CONSTANT})
	static public float EDFilterValidationUnitTestErrorTolerance;

	@JniField(flags={FieldFlag.CONSTANT})
	static public float EDMelSpectrogramUnitTestErrorTolerance;

	@JniField(flags={FieldFlag.CONSTANT})
	static public float EDAudioDynamicRangeCompressorUnitTestErrorTolerance;

	/**
	 * Holds sizeof applied to the native EDAudioUpsamplingRate symbol, which is the byte width of
	 * that constant's C type.
	 */
	@JniField(accessor="sizeof(EDAudioUpsamplingRate)", flags={FieldFlag.CONSTANT})
	static public short SIZE_OF_EDAUDIOUPSAMPLINGRATE;
}
