/*
 * Registers DirectChatViewModel with Hilt's view-model lookup through two Dagger modules.
 * BindsModule places the view model in the ViewModel map under its class key, while KeyModule
 * contributes a true entry under that same key to the key set, so both keys must match.
 */
package gov.va.vamf.vavideoconnect.ui.directchat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DirectChatViewModel_HiltModules {
  private DirectChatViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DirectChatViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(DirectChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DirectChatViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
