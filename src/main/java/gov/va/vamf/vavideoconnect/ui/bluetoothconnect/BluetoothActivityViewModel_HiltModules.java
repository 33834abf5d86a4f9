/*
 * Registers BluetoothActivityViewModel with Hilt's view-model lookup through two Dagger modules.
 * BindsModule puts the view model into the ViewModel map under its class key, and KeyModule adds a
 * true entry under the same class key to the key set, so the two keys must stay in step.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BluetoothActivityViewModel_HiltModules {
  private BluetoothActivityViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BluetoothActivityViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(BluetoothActivityViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BluetoothActivityViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
