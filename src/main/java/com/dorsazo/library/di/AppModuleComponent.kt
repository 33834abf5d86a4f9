/*
 * Bundles AppModule and DeviceModule so a component can include both through one module.
 */
package com.dorsazo.library.di

import dagger.Module

@Module(includes = [AppModule::class, DeviceModule::class])
interface AppModuleComponent
