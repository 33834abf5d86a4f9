/*
 * Declares the injection targets EDLibCore, EDDevice, EDOTAManager and SignalQualityClassifier,
 * each with its own inject overload. Its Builder takes the Application and returns itself for
 * chaining, and build() then produces the component.
 */
package com.dorsazo.library.di

import android.app.Application
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.ota.EDOTAManager
import com.dorsazo.library.utils.SignalQualityClassifier

interface EkoSdkComponent {

    fun inject(edLibCore: EDLibCore)

    fun inject(edDevice: EDDevice)

    fun inject(edotaManager: EDOTAManager)

    fun inject(signalQualityClassifier: SignalQualityClassifier)

    interface Builder {
        fun application(application: Application): Builder

        fun build(): EkoSdkComponent
    }
}
