/*
 * Dagger module that gives the library's graph the application Context and, through that context,
 * the AssetManager.
 */
package com.dorsazo.library.di

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import com.dorsazo.library.di.qualifier.Assets
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * The application's Context and its assets, for the library's graph.
 */
@Module
class AppModule {

    /**
     * Scoped as a singleton, so the graph reuses one application context.
     */
    @Provides
    @Singleton
    fun provideContext(application: Application): Context = application.applicationContext

    /**
     * Unscoped, so the AssetManager is fetched from the context on each request, under the Assets
     * qualifier.
     */
    @Provides
    @Assets
    fun provideAssetManager(context: Context): AssetManager = context.assets
}
