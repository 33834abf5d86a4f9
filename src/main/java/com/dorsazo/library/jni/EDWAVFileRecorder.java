/*
 * Java mirror of a native WAV recorder struct: a nested EDWAVFile, its writing index, completion
 * and duration progress values, and recording and cropping flags.
 */
package com.dorsazo.library.jni;

import org.fusesource.hawtjni.runtime.ClassFlag;
import org.fusesource.hawtjni.runtime.JniClass;

@JniClass(flags = { ClassFlag.STRUCT, ClassFlag.TYPEDEF, ClassFlag.ZERO_OUT })
public class EDWAVFileRecorder
{
    public boolean initialized;

    public EDWAVFile recordingFile;

    public int recordingFileWritingIndex;

    public float completionPercent;
    public float completionIncrement;
    public short maximumDuration;
    public float durationIncrement;
    public float currentDuration;

    public boolean isRecording;

    public boolean isCroppingRecording;

    // Creates the nested EDWAVFile, so its fields can be copied.
    public EDWAVFileRecorder()
    {
        this.recordingFile = new EDWAVFile();
    }
}
