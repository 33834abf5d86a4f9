/*
 * Runs injection from a context-available listener registered in the constructor: when it fires,
 * inject gets the activity component through an ActivityComponentManager that componentManager
 * creates once and keeps, casts it to VVCBaseActivity_GeneratedInjector and passes this object,
 * typed as VVCBaseActivity, to injectVVCBaseActivity. The injected flag limits that to the first
 * call, and view models come from DefaultViewModelFactories wrapped around the activity's default
 * factory.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base for VVCBaseActivity and, through their own Hilt_* bases, every activity of the app. It holds
 * the activity's component and the Hilt view model factory; subclasses override inject().
 */
public abstract class Hilt_VVCBaseActivity extends AppCompatActivity implements GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  /**
   * Package-private, so only classes in this package can extend it directly.
   */
  Hilt_VVCBaseActivity() {
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        // The listener fires during onCreate, so fields are injected before code following
        // super.onCreate in a subclass runs.
        inject();
      }
    });
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @Override
  public final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      // Double-checked with a volatile field and a lock, so threads racing on first use still
      // share one manager.
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ActivityComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((VVCBaseActivity_GeneratedInjector) this.generatedComponent()).injectVVCBaseActivity(UnsafeCasts.<VVCBaseActivity>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Unlike the fragment bases, this asks for the activity variant of the factory.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
