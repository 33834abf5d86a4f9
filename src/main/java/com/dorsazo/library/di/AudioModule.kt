/*
 * A Dagger module that provides the audio filter cluster at a 4000 Hz sample rate with cutoffs of
 * 30 Hz (high-pass) and 800 Hz (low-pass), and supplies the ECG filter through
 * EDECGFilter.getInstance.
 */
package com.dorsazo.library.di

import com.dorsazo.library.EDECGFilter
import com.dorsazo.library.EDFilterCluster

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class AudioModule {
    @Provides
    @Singleton
    fun provideEDFilterCluster(): EDFilterCluster {

        // This takes audioSampleRate, high pass frequency, and low pass frequency
        return EDFilterCluster(4000, 30, 800)
    }

    @Provides
    @Singleton
    fun provideEDECGFilter(): EDECGFilter {
        // Injected users and direct getInstance callers get the same object.
        return EDECGFilter.getInstance()
    }
}
