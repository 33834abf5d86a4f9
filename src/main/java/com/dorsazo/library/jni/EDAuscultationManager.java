/*
 * Java mirror of the native auscultation manager struct: HawtJNI maps the public fields onto the C
 * layout, and the static INSTANCE is excluded from that mapping. Every method is excluded from
 * native generation and forwards its arguments unchanged to a static call on
 * AuscultationFilterInterface. Most of them pass this as the manager struct. The stream-data,
 * ADPCM-state, print, recording-cleanup and CRC calls pass no manager. getInstance lazily builds
 * one shared object and runs init on it before handing it out, so the process, decode, recording
 * and filter calls that follow are made on an initialized manager.
 */
package com.dorsazo.library.jni;

import com.dorsazo.library.jni.enums.EDBiquadFilterMode;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.FieldFlag;
import org.fusesource.hawtjni.runtime.JniClass;
import org.fusesource.hawtjni.runtime.JniField;
import org.fusesource.hawtjni.runtime.JniMethod;
import org.fusesource.hawtjni.runtime.MethodFlag;

/**
 * STRUCT maps this class to a C struct, TYPEDEF refers to it by its typedef name, and ZERO_OUT
 * clears the native memory before fields are copied in.
 */
@JniClass(flags={ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT})
public class EDAuscultationManager {

	/// Singleton instance.  Only one auscultation manager may exist at a time.
    private @JniField(flags={FieldFlag.FIELD_SKIP}) static EDAuscultationManager INSTANCE = null;
    
	// These fields are part of the native struct layout, so their types and order must stay in
	// step with the C definition.
	public boolean 			    initialized; //Whether the EDAuscultationManager is initialized.
	// Two separate ECG filter structs are kept, one per input lead, matching the lead 1 and lead 2
	// values accepted by processSamplesLead2.
	public EDECGStreamFilter 	    ECGFilter = new EDECGStreamFilter(); //The ECG filter for the first time-domain input lead.
	public EDECGStreamFilter 	    ECGFilterLead2 = new EDECGStreamFilter(); //The ECG filter for the second time domain input lead.
	public EDAudioStreamFilter 	    audioFilter = new EDAudioStreamFilter(); //The audio filter.
	public EDAuscultationSignalBuffer unfilteredRecordingHistoryBuffer = new EDAuscultationSignalBuffer(); //A buffer used to hold a history of the unfiltered values stored either in-memory or on flash. 
	public EDAuscultationRecorder   recorder = new EDAuscultationRecorder(); //The object keeping track of recordings.
	public boolean 				    initializingRecordingSession; //Whether or not we are currently initializing a recording sessions. 
	public byte 				    samplesSinceLastECGValue;
	
	// These two fields share their names with the enable methods below, which Java allows because
	// fields and methods are looked up separately.
	public boolean  enableAudioSignalQualityFilter;
	public boolean  enableECGSignalQualityFilter;
	/**
	 * The singleton getInstance method.
	 */
	@JniMethod(flags={MethodFlag.METHOD_SKIP})
	public static EDAuscultationManager getInstance(Long audioFs) {
		// Only the first call uses audioFs; later calls return the existing manager and ignore
		// their argument. A null audioFs throws NullPointerException on that first call, when it
		// is unboxed for init.
		if(INSTANCE == null) {
			EDAuscultationManager manager = new EDAuscultationManager();
			// The defaults leave the mains filter enabled, skip biquad high-pass smoothing, and
			// pass the ordinal of EDBiquadFilterModeNone as the delay filter mode.
			manager.init(audioFs, false,false, EDBiquadFilterMode.EDBiquadFilterModeNone.ordinal());
			// INSTANCE is assigned only after init returns, so an exception from init leaves it
			// null and the next call tries again.
			INSTANCE = manager;
		}
		return INSTANCE;
	}

	
    // init must run before any processing call, and getInstance does this for the shared instance.
    // The rate and options go to the native init together with this struct.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void init(long audioFs, boolean disableMainsFilter, boolean withBiquadHighPassSmoothingFilter, int delayFilterMode) {
		AuscultationFilterInterface.EDAuscultationManagerInit(this, audioFs, disableMainsFilter, withBiquadHighPassSmoothingFilter, delayFilterMode);
	}
	
    // cleanUp does not clear INSTANCE, so getInstance keeps returning this same object afterwards.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void cleanUp() {
		AuscultationFilterInterface.EDAuscultationManagerCleanUp(this);
	}
	
    // This is one step of the single-lead path. Each has-flag says whether its paired value is
    // valid, and results are written into the caller-supplied outStreamData.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void processSamples(boolean hasECGSample, short ECGValue, boolean hasAudioSample, 
			short audioValue, EDAuscultationStreamData outStreamData) {
		AuscultationFilterInterface.EDAuscultationManagerProcessSamples(this, hasECGSample, ECGValue, hasAudioSample, audioValue, outStreamData);
	}
	
    // This is the two-lead variant. Its argument order differs from processSamples: audio comes
    // first, then lead 1 ECG, then lead 2 ECG, each gated by its own has-flag.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void processSamplesLead2(boolean hasAudioSample, short audioValue,  boolean hasECGSampleLead1, 
			short ECGValueLead1, boolean hasECGSampleLead2, short ECGValueLead2, EDAuscultationStreamData outStreamData) {
		AuscultationFilterInterface.EDAuscultationManagerProcessSamplesLead2(this, hasAudioSample, audioValue, hasECGSampleLead1, ECGValueLead1,  hasECGSampleLead2,  ECGValueLead2, outStreamData);
	}
	
    // Decodes a block of compressed audio samples and also fills the caller's arrays: upsampled,
    // filtered and unfiltered values with their heart rates, unfiltered ECG, and filtered audio
    // SQI probability. The native long result is returned as is.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public long decodeAudioDataWithStreamValues(int inAudioSamples, byte[] inAudioSamplesData, int inAudioSampleStreamSequenceNumber, byte[] outEDAFData, int outADPCMBlocksCount, byte[] utilityBuffer,
			boolean useUpsamplingAndSpeakerOptimization, short[] upsampledAudioSampleValue, short[] upsampledAudioSampleHeartRate, short[] filteredAudioSampleValue, short[] filteredAudioSampleHeartRate, 
			short[] unfilteredAudioSampleValue, short[] unfilteredAudioSampleHeartRate, short[] unfilteredECGSampleValue, float[] filteredAudioSqiProbabilityGood) {
		return AuscultationFilterInterface.EDAuscultationManagerDecodeAudioDataWithStreamValues(this, inAudioSamples, inAudioSamplesData, inAudioSampleStreamSequenceNumber, outEDAFData,
				outADPCMBlocksCount, utilityBuffer,useUpsamplingAndSpeakerOptimization, upsampledAudioSampleValue, upsampledAudioSampleHeartRate, filteredAudioSampleValue,
				filteredAudioSampleHeartRate, unfilteredAudioSampleValue,unfilteredAudioSampleHeartRate, unfilteredECGSampleValue, filteredAudioSqiProbabilityGood);
	}
	
    // This is the same decode without the per-sample output arrays.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public long decodeAudioData(int inAudioSamples, byte[] inAudioSamplesData, int inAudioSampleStreamSequenceNumber, byte[] outEDAFData, 
			int outADPCMBlocksCount, byte[] utilityBuffer, boolean useUpsamplingAndSpeakerOptimization) 
	{
		return AuscultationFilterInterface.EDAuscultationManagerDecodeAudioData(this, inAudioSamples, inAudioSamplesData, inAudioSampleStreamSequenceNumber, outEDAFData,
				outADPCMBlocksCount, utilityBuffer,useUpsamplingAndSpeakerOptimization);
	}
	
    // getStreamData passes no manager, so it works on stream data held by the native layer rather
    // than on this struct; see freeStreamData.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void getStreamData(EDAuscultationStreamData[] outDecodedSamples) {
		AuscultationFilterInterface.EDAuscultationManagerGetStreamData(outDecodedSamples);
	}
	
    // Like getStreamData, this takes no manager. The three int channel arguments and all of the
    // output arrays are forwarded unchanged.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void getStreamValues(int UnfilteredChannel, int UpsampledAndChannel, int FilteredChannelChannel, 
			short[] upsampledAudioSamplesWAVData, short[] upsampledAudioSamplesHR, short[] filteredAudioSamplesWAVData, 
			short[] filteredAudioSamplesHR, short[] unfilteredAudioSamplesWAVData, short[] unfilteredAudioSamplesHR, 
			short[] unfilteredECGSamplesWAVData, float[] filteredAudioSQIProbabilityGood) 
	{
		AuscultationFilterInterface.EDAuscultationManagerGetStreamValues(UnfilteredChannel, UpsampledAndChannel, FilteredChannelChannel, 
				upsampledAudioSamplesWAVData, upsampledAudioSamplesHR, filteredAudioSamplesWAVData, 
				filteredAudioSamplesHR, unfilteredAudioSamplesWAVData, unfilteredAudioSamplesHR, 
				unfilteredECGSamplesWAVData, filteredAudioSQIProbabilityGood);
	}
	
    // freeStreamData takes no manager argument, so it acts on native state kept outside this
    // struct.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void freeStreamData() {
		AuscultationFilterInterface.EDAuscultationManagerFreeStreamData();
	}
	
    // Fills three caller-supplied ADPCM state objects, in this order: ECG, unfiltered audio,
    // filtered audio.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void getADPCMStates(ADPCMStateT ECGState, ADPCMStateT unfilteredAudioState, ADPCMStateT filteredAudioState) {
		AuscultationFilterInterface.EDAuscultationManagerGetADPCMStates(ECGState, unfilteredAudioState, filteredAudioState);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void reset(boolean isStethLeadOff) {
		AuscultationFilterInterface.EDAuscultationManagerReset(this, isStethLeadOff);
	}
	
    // The boost level is stored only on the native side, with no Java field;
    // getAudioVolumeBoostLevel reads back whatever the native side holds.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void setAudioVolumeBoostLevel(float newValue) {
		AuscultationFilterInterface.EDAuscultationManagerSetAudioVolumeBoostLevel(this, newValue);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public float getAudioVolumeBoostLevel() {
		return AuscultationFilterInterface.EDAuscultationManagerGetAudioVolumeBoostLevel(this);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public boolean audioSignalDistorted() {
		return AuscultationFilterInterface.EDAuscultationManagerAudioSignalDistorted(this);
	}
	
    // The callback is a native function address held as a long, the same representation the
    // distortion detector uses for its DidUpdateAudioDistortionLevel field.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void setAudioDistortionCallbackMethod(long aDistortionUpdateFunction) {
		AuscultationFilterInterface.EDAuscultationManagerSetAudioDistortionCallbackMethod(this, aDistortionUpdateFunction);
	}
	
    // ECG signal quality has an enable, disable and query trio; the enable method returns the
    // native boolean result for the given sampling rate.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public boolean enableECGSignalQualityFilter(long aFreeSamplingRate) {
		return AuscultationFilterInterface.EDAuscultationManagerEnableECGSignalQualityFilter(this, aFreeSamplingRate);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void disableECGSignalQualityFilter() {
		AuscultationFilterInterface.EDAuscultationManagerDisableECGSignalQualityFilter(this);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public boolean isECGSignalQualityFilterEnabled() {
		return AuscultationFilterInterface.EDAuscultationManagerIsECGSignalQualityFilterEnabled(this);
	}
	
    // This is the audio counterpart of the ECG signal quality trio above and is forwarded the same
    // way.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public boolean enableAudioSignalQualityFilter(long aFreeSamplingRate) {
		return AuscultationFilterInterface.EDAuscultationManagerEnableAudioSignalQualityFilter(this, aFreeSamplingRate);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void disableAudioSignalQualityFilter() {
		AuscultationFilterInterface.EDAuscultationManagerDisableAudioSignalQualityFilter(this);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public boolean isAudioSignalQualityFilterEnabled() {
		return AuscultationFilterInterface.EDAuscultationManagerIsAudioSignalQualityFilterEnabled(this);
	}
	
    // The mains filter frequency setter and getter both go through the native layer, so no Java
    // field holds the value.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void setMainsFilterFrequency(int aFrequency) {
		AuscultationFilterInterface.EDAuscultationManagerSetMainsFilterFrequency(this, aFrequency);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public int getMainsFilterFrequency() {
		return AuscultationFilterInterface.EDAuscultationManagerGetMainsFilterFrequency(this);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void invertECGSignal(boolean newValue) {
		AuscultationFilterInterface.EDAuscultationManagerInvertECGSignal(this, newValue);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public boolean isECGSignalInverted() {
		return AuscultationFilterInterface.EDAuscultationManagerIsECGSignalInverted(this);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void render1MillivoltECGReferencePulse() {
		AuscultationFilterInterface.EDAuscultationManagerRender1MillivoltECGReferencePulse(this);
	}
	
    // Because recordingLengthInSeconds is a short, lengths above 32767 cannot be passed. The
    // completion callback is a native function address held as a long, like the recorder's
    // RecordingCompletedCallbackMethod field.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void startRecordingData(short recordingLengthInSeconds, long aRecordingCompletedCallbackMethod ) {
		AuscultationFilterInterface.EDAuscultationManagerStartRecordingData(this, recordingLengthInSeconds, aRecordingCompletedCallbackMethod);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void completeRecordingData() {
		AuscultationFilterInterface.EDAuscultationManagerCompleteRecordingData(this);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void deleteRecordingData() {
		AuscultationFilterInterface.EDAuscultationManagerDeleteRecordingData(this);
	}
	
    // All four longs are passed by value and nothing is returned to Java.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void getRecordingSessionStatus(long InProgress, long OverallProgress, long SecondsRemaining, long MaxRecordingSessionLengthInSeconds ) {
		AuscultationFilterInterface.EDAuscultationManagerGetRecordingSessionStatus(this, InProgress,  OverallProgress, SecondsRemaining,  MaxRecordingSessionLengthInSeconds);

	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public boolean recordingDataExistsForChannel(int aFilterChannel) {
		return AuscultationFilterInterface.EDAuscultationManagerRecordingDataExistsForChannel(this, aFilterChannel);
	}
	
    // Fills the caller's recording-data object for one filter channel. cleanUpRecordingPointer
    // later takes that same object back, with no manager argument.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void copyRecordingDataToPointer(int aFilterChannel, EDAuscultationRecordingData outRecordingData) {
		AuscultationFilterInterface.EDAuscultationManagerCopyRecordingDataToPointer(this, aFilterChannel, outRecordingData);
	}
	
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void cleanUpRecordingPointer(EDAuscultationRecordingData recordingData) {
		AuscultationFilterInterface.EDAuscultationManagerCleanUpRecordingPointer(recordingData);
	}
	
    // Each boolean chooses whether that channel group of outStreamData is printed.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public void printStreamData(EDAuscultationStreamData outStreamData, boolean printUnfilteredChannelData, boolean printUpsampledAndSpeakerOptimizedChannelData, boolean printFilteredChannelData) {
		AuscultationFilterInterface.EDAuscultationManagerPrintStreamData(outStreamData, printUnfilteredChannelData, printUpsampledAndSpeakerOptimizedChannelData, printFilteredChannelData);
	}
	
    // Computes the standard CRC-16-CCITT over buf up to len, seeded with crc so a checksum can be
    // carried across several buffers; it reads no manager state.
    @JniMethod(flags={MethodFlag.METHOD_SKIP})
	public short calculateCRC16CCITT(byte[] buf, int len, short crc) {
		return AuscultationFilterInterface.crc16_ccitt(buf, len, crc);
	}
}
