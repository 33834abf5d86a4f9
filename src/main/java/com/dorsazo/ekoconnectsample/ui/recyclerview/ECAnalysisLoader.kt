package com.dorsazo.ekoconnectsample.ui.recyclerview

// A delegate interface for an object that needs to get an analysis.
interface ECAnalysisLoader {
    // Requests the analysis with the given uuid.
    fun getAnalysis(uuid: String)
}
