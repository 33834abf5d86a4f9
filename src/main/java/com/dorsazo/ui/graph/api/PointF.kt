package com.dorsazo.ui.graph.api

data class PointF(val x: Float, val y: Float)
