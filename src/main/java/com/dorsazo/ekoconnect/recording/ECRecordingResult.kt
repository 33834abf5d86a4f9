package com.dorsazo.ekoconnect.recording

/**
     @property ecRecording fetched recording, if any
     @property error error raised while fetching the recording, if any
     */
data class ECRecordingResult(val ecRecording: ECRecording? = null, val error: Throwable? = null)
