/*
 * Registers StaffLoginViewModel for Hilt's view-model lookup under a lazy class key. BindsModule
 * exposes the injected instance as a ViewModel in the HiltViewModelMap, and KeyModule adds a true
 * entry with the same key to the key set.
 */
package gov.va.vamf.vavideoconnect.ui.vastaff;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StaffLoginViewModel_HiltModules {
  private StaffLoginViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StaffLoginViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StaffLoginViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StaffLoginViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
