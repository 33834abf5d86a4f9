/*
 * Supplies the dialog's dependencies as it attaches: onAttach calls inject, which obtains the
 * fragment component through a FragmentComponentManager created lazily by componentManager, casts
 * it to InviteParticipantDialog_GeneratedInjector and passes this object, typed as
 * InviteParticipantDialog, to injectInviteParticipantDialog. generatedComponent reads through the
 * same manager, and the default view model factory is wrapped by DefaultViewModelFactories.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base for InviteParticipantDialog. Its fields are filled once, when the fragment is attached to its activity, from a
 * fragment component of the activity's component.
 */
public abstract class Hilt_InviteParticipantDialog extends DialogFragment implements GeneratedComponentManagerHolder {
  private volatile FragmentComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Placed after super.onAttach, as building the component needs the fragment's host.
    inject();
  }

  @Override
  public final FragmentComponentManager componentManager() {
    // Double-checked under componentManagerLock with a volatile field, so concurrent first calls
    // still share one manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new FragmentComponentManager(this);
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
    // Set before the injector runs, so a repeat attach of the same instance does not inject again.
    if (!injected) {
      injected = true;
      ((InviteParticipantDialog_GeneratedInjector) this.generatedComponent()).injectInviteParticipantDialog(UnsafeCasts.<InviteParticipantDialog>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
