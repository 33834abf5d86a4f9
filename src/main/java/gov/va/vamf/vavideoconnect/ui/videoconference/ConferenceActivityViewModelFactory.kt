/*
 * Supplies the activity's default ViewModel factory, read anew each time it is invoked.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ConferenceActivityViewModelFactory(val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory by { activity.defaultViewModelProviderFactory }
