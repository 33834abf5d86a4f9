/*
 * Hooks field injection into MainActivity's startup. The constructor registers a context-available
 * listener that calls inject(). inject() asks the activity's component for
 * MainActivity_GeneratedInjector and injects this activity.
 */
package gov.va.vamf.vavideoconnect.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity;

public abstract class Hilt_MainActivity extends VVCBaseActivity {
  /**
   * Prevents injecting twice if inject() is reached more than once; it is set before the injection
   * call runs.
   */
  private boolean injected = false;

  Hilt_MainActivity() {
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
    if (!injected) {
      injected = true;
      ((MainActivity_GeneratedInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).injectMainActivity((MainActivity) UnsafeCasts.unsafeCast(this));
    }
  }
}
