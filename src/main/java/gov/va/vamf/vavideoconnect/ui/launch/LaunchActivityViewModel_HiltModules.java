/*
 * Registers LaunchActivityViewModel with Hilt's view-model lookup through two Dagger modules, both
 * keyed lazily by the view model's class. BindsModule puts the instance into the HiltViewModelMap
 * as a ViewModel, and KeyModule adds a true entry under the same key to the key set.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LaunchActivityViewModel_HiltModules {
  private LaunchActivityViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LaunchActivityViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LaunchActivityViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LaunchActivityViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
