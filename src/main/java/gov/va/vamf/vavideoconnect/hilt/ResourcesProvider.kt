package gov.va.vamf.vavideoconnect.hilt

import android.content.Context
import androidx.annotation.StringRes
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Injection Provider class to get string resource from context
 */
@Singleton
class ResourcesProvider @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * Get app resource strings based on string id
     * @param stringResId
     */
    fun getString(@StringRes stringResId: Int): String {
        // Resolved on each call against the application context rather than an activity, so non-UI
        // classes can hold this without holding an activity.
        return context.getString(stringResId)
    }
}
