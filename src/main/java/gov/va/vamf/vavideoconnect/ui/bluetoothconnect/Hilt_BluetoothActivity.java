/*
 * Base class that gives BluetoothActivity its field injection. The constructor registers a
 * context-available listener, so inject runs once the activity has a context, during its creation.
 * inject then casts this object to reach its component, asks that component for the
 * BluetoothActivity injector and passes itself in, which assumes this object is a
 * BluetoothActivity.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity;

public abstract class Hilt_BluetoothActivity extends VVCBaseActivity {
  /**
   * Set before injecting, so any later call to inject does nothing.
   */
  private boolean injected = false;

  Hilt_BluetoothActivity() {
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
      ((BluetoothActivity_GeneratedInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.<Object>unsafeCast(this)).generatedComponent()).injectBluetoothActivity(UnsafeCasts.<BluetoothActivity>unsafeCast(this));
    }
  }
}
