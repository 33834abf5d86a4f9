/*
 * Supplies ViewModel creation extras: the caller's producer result when a producer is given,
 * otherwise the activity's defaults.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * The fallback is re-checked on every invocation.
 */
class ConferenceActivitySecondViewModelExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) :
    () -> CreationExtras by { extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras }
