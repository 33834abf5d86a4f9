package gov.va.vamf.vavideoconnect.hilt

import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
object BuildConfigModule {
    @Provides
    @Named("appVersion")
    fun provideAppVersion(): String {
        // Keep in step with applicationVersion in AppModule.providePulse.
        return "1.12.11"
    }
}
