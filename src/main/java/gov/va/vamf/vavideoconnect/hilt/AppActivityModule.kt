package gov.va.vamf.vavideoconnect.hilt

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent

@Module
@InstallIn(ActivityComponent::class)
object AppActivityModule {
    /**
     * The activity itself is the lifecycle owner that activity-scoped objects such as
     * BluetoothStateReceiver follow.
     */
    @Provides
    fun provideLifecycleOwner(activity: Activity): LifecycleOwner {
        return activity as LifecycleOwner
    }
}
