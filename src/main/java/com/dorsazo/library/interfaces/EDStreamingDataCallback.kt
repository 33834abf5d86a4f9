/*
 * Receives StreamingData objects through one callback for stream consumers.
 */
package com.dorsazo.library.interfaces

import com.dorsazo.library.models.StreamingData

interface EDStreamingDataCallback {

    fun onStreamingData(data: StreamingData)


}
