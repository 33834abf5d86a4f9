/*
 * Makes PatientEntryViewModel available to Hilt's view-model lookup, keyed lazily by its class.
 * BindsModule maps the injected instance into the HiltViewModelMap as a ViewModel, and KeyModule
 * contributes a true marker under the same key to the key set.
 */
package gov.va.vamf.vavideoconnect.ui.setup;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PatientEntryViewModel_HiltModules {
  private PatientEntryViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PatientEntryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PatientEntryViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PatientEntryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
