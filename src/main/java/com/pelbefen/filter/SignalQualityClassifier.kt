/*
 * Contract for a model that scores a float input window for a data type and lead, delivering its
 * values through a callback.
 */
package com.pelbefen.filter

interface SignalQualityClassifier {
    fun interpret(type: DataType,
                  data: FloatArray,
                  lead: Int,
                  result: ((Array<Float>) -> Unit))
}
