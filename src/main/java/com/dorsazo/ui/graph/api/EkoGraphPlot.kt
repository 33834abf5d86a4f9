package com.dorsazo.ui.graph.api

// Internal
internal data class EkoGraphPlot(val bounds: RectF,
                                 val baseLine: Double,
                                 val pxPerSample: Double)
