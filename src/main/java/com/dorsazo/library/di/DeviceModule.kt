/*
 * Supplies EDLibCore to Dagger, built from the injected Context and scoped as a singleton so each
 * component holds one instance.
 */
package com.dorsazo.library.di

import android.content.Context
import com.dorsazo.library.EDLibCore
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class DeviceModule {

    @Provides
    @Singleton
    fun provideEDLibCore(context: Context): EDLibCore {
        return EDLibCore.getInstance(context)
    }
}
