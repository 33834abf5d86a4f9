/*
 * Lists the body positions where a recording can be taken. Each position carries a readable name
 * and the recording kind it belongs to. The constants fall into groups: abdominal vessels are
 * tagged BOWEL, chest sites are tagged LUNG, and valve areas are tagged HEART. When this enum is
 * serialized through Moshi's default enum handling inside ECRecordingPositionDetails, the constant
 * names are used, not displayName.
 */
package com.dorsazo.ekoconnect.data.entities.recording

enum class ECAuscultationPosition(val displayName : String?, val recordingKind: ECRecordingKind?) {
    /**
     * NONE carries null for both properties, so code reading displayName or recordingKind must
     * handle null.
     */
    NONE(null, null),
    /**
     * The vessel positions from AORTA through RIGHT_FEMORAL_ARTERY are all tagged BOWEL.
     */
    AORTA("aorta", ECRecordingKind.BOWEL),
    RIGHT_RENAL_ARTERY("right renal artery", ECRecordingKind.BOWEL),
    LEFT_RENAL_ARTERY("left renal artery", ECRecordingKind.BOWEL),
    RIGHT_ILIAC_ARTERY("right iliac artery", ECRecordingKind.BOWEL),
    LEFT_ILIAC_ARTERY("left iliac artery", ECRecordingKind.BOWEL),
    LEFT_FEMORAL_ARTERY("left femoral artery", ECRecordingKind.BOWEL),
    RIGHT_FEMORAL_ARTERY("right femoral artery", ECRecordingKind.BOWEL),
    /**
     * The positions from here through RIGHT_ANTEROLATERAL are tagged LUNG.
     */
    LEFT_COSTOPHRENIC_ANGLE("left costophrenic angle", ECRecordingKind.LUNG),
    RIGHT_COSTROPHRENIC_ANGLE("right costophrenic angle", ECRecordingKind.LUNG),
    LEFT_LOWER_POSTERIOR("left lower posterior", ECRecordingKind.LUNG),
    RIGHT_LOWER_POSTERIOR("right lower posterior", ECRecordingKind.LUNG),
    LEFT_MID_POSTERIOR("left mid posterior", ECRecordingKind.LUNG),
    RIGHT_MID_POSTERIOR("right mid posterior", ECRecordingKind.LUNG),
    LEFT_UPPER_POSTERIOR("left upper posterior", ECRecordingKind.LUNG),
    RIGHT_UPPER_POSTERIOR("right upper posterior", ECRecordingKind.LUNG),
    TRACHEA("trachea", ECRecordingKind.LUNG),
    RIGHT_ANTERIOR("right anterior", ECRecordingKind.LUNG),
    LEFT_ANTERIOR("left anterior", ECRecordingKind.LUNG),
    RIGHT_ANTEROLATERAL("right anterolateral", ECRecordingKind.LUNG),
    /**
     * The last four constants are the valve areas and are tagged HEART.
     */
    MITRAL("mitral", ECRecordingKind.HEART),
    TRICUSPID("tricuspid", ECRecordingKind.HEART),
    PULMONIC("pulmonic", ECRecordingKind.HEART),
    AORTIC("aortic", ECRecordingKind.HEART)
}
