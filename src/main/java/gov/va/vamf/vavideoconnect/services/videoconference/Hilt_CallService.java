/*
 * Injects CallService's fields before LifecycleService's own onCreate runs. onCreate calls inject
 * first, which gets the component from a lazily created ServiceComponentManager and passes the
 * service to the component's injector. The injected flag makes any later call to inject do
 * nothing.
 */
package gov.va.vamf.vavideoconnect.services.videoconference;

import androidx.lifecycle.LifecycleService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base for CallService. Its fields are filled in onCreate, from a service component of the
 * application's singleton component.
 */
public abstract class Hilt_CallService extends LifecycleService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking on the volatile field means only one manager is created, even when
    // several threads ask for it at once.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((CallService_GeneratedInjector) this.generatedComponent()).injectCallService(UnsafeCasts.<CallService>unsafeCast(this));
    }
  }
}
