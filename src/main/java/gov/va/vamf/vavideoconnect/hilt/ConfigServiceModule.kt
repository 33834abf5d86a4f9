/*
 * Provides one ConfigService per application, built from the application context. AppModule's
 * providePulseDelegate consumes it, so PulseDelegate shares this instance with every other class
 * that injects ConfigService.
 */
package gov.va.vamf.vavideoconnect.hilt

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import gov.va.vamf.vavideoconnect.services.config.ConfigService
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object ConfigServiceModule {
    @Singleton
    @Provides
    fun provideConfigService(@ApplicationContext appContext: Context): ConfigService {
        return ConfigService(appContext)
    }
}
