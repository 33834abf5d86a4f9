/*
 * Pairs an ECRecordingChannel with a java.net.URL.
 */
package com.dorsazo.ekoconnect.recording.dto

import java.net.URL

data class ECRecordingItem(val channel: ECRecordingChannel, val url: URL)
