/*
 * Receives signal quality updates as a raw probability float value.
 */
package com.dorsazo.library.interfaces

interface EDSignalQualityConsumer {

    fun onSignalQualityUpdate(rawProbability: Float)
}
