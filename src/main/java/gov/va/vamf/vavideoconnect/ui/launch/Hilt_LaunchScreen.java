/*
 * Base for LaunchScreen that injects its dependencies once the activity's context is available:
 * the constructor registers a listener, and that listener calls inject(), which hands this
 * activity to the LaunchScreen injector obtained from its component.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_LaunchScreen extends VVCBaseActivity {
  private boolean injected = false;

  Hilt_LaunchScreen() {
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    addOnContextAvailableListener(
        new OnContextAvailableListener() {
          @Override
          public void onContextAvailable(Context context) {
            inject();
          }
        });
  }

  @Override
  protected void inject() {
    // The flag makes any later inject() call a no-op, so fields are set at most once.
    if (!injected) {
      injected = true;
      ((LaunchScreen_GeneratedInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.<Hilt_LaunchScreen>unsafeCast(this)).generatedComponent()).injectLaunchScreen(UnsafeCasts.<LaunchScreen>unsafeCast(this));
    }
  }
}
