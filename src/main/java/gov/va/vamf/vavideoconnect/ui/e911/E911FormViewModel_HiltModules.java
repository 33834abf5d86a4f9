/*
 * Registers E911FormViewModel in Hilt's ViewModel maps. KeyModule adds the class key to the key
 * set with a constant true value, and BindsModule maps the same class key to the ViewModel binding
 * itself.
 */
package gov.va.vamf.vavideoconnect.ui.e911;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class E911FormViewModel_HiltModules {
  private E911FormViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(E911FormViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence counts; the value is a constant.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(E911FormViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(E911FormViewModel vm);
  }
}
