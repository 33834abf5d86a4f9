package com.dorsazo.library.di

import com.dorsazo.library.utils.SignalQualityClassifier

interface EkoSdkComponent {

    /**
     * Fills injected fields on a SignalQualityClassifier that already exists.
     */
    fun inject(signalQualityClassifier: SignalQualityClassifier)
}
