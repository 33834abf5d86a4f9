/*
 * Registers InviteParticipantViewModel in Hilt's ViewModel maps. KeyModule puts its class key into
 * the key set with a constant true value, and BindsModule maps the same class key to the ViewModel
 * binding.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InviteParticipantViewModel_HiltModules {
  private InviteParticipantViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(InviteParticipantViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value never varies; only the key's presence in the set counts.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(InviteParticipantViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(InviteParticipantViewModel vm);
  }
}
