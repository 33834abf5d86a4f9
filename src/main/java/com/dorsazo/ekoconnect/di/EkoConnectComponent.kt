/*
 * Dagger component for the SDK scope. It is built from the application context and the three
 * modules, and it hands out the IEkoConnect entry point. Each EkoConnectScope-bound object is
 * shared within one component.
 */
package com.dorsazo.ekoconnect.di

import android.content.Context

import com.dorsazo.ekoconnect.IEkoConnect

import dagger.BindsInstance
import dagger.Component

@EkoConnectScope
@Component(modules = [NetworkModule::class, StorageModule::class, EkoModule::class])
internal interface EkoConnectComponent {
    fun ekoConnectSDK(): IEkoConnect

    @Component.Builder
    interface Builder {
        @BindsInstance
        fun applicationContext(context: Context): Builder

        fun networkModule(networkModule: NetworkModule): Builder

        fun storageModule(storageModule: StorageModule): Builder

        fun ekoModule(ekoModule: EkoModule): Builder

        fun build(): EkoConnectComponent
    }
}
