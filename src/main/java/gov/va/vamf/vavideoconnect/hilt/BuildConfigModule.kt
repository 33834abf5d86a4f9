/*
 * Supplies the app version as a String qualified by @Named("appVersion"), keeping it apart from
 * AppModule's unqualified base-URL String.
 */
package gov.va.vamf.vavideoconnect.hilt

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named

@Module
@InstallIn(SingletonComponent::class)
object BuildConfigModule {
    @Provides
    @Named("appVersion")
    fun provideAppVersion(): String {
        return "1.12.11"
    }
}
