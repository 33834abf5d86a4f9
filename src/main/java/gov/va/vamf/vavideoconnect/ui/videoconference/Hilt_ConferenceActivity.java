/*
 * Injects ConferenceActivity once its context is available. The constructor registers a listener
 * that calls inject, and inject hands the activity to its component through
 * ConferenceActivity_GeneratedInjector.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity;

public abstract class Hilt_ConferenceActivity extends VVCBaseActivity {
  private boolean injected = false;

  Hilt_ConferenceActivity() {
    super();
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  protected void inject() {
    // The flag is set before injecting, so any repeat call does nothing, even one made during
    // injection, and an injection that throws is not retried.
    if (!injected) {
      injected = true;
      ((ConferenceActivity_GeneratedInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).injectConferenceActivity(UnsafeCasts.<ConferenceActivity>unsafeCast(this));
    }
  }
}
