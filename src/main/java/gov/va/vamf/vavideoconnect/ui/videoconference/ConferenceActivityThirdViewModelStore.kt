/*
 * Supplies the activity's ViewModelStore, read at each invocation rather than at construction.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ConferenceActivityThirdViewModelStore(val activity: ComponentActivity) :
    () -> ViewModelStore by { activity.viewModelStore }
