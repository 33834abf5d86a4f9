/*
 * Registers VersionAwarenessViewModel in Hilt's view-model map. BindsModule maps the class key to
 * the instance, typed as ViewModel, and KeyModule puts the same key into the key set that Hilt
 * reads.
 */
package gov.va.vamf.vavideoconnect.ui.versionawareness;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VersionAwarenessViewModel_HiltModules {
  private VersionAwarenessViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(VersionAwarenessViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(VersionAwarenessViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(VersionAwarenessViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the entry's presence under the key matters; the value is always true.
      return true;
    }
  }
}
