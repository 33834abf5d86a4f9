/*
 * Creates BluetoothStateReceiver instances for Dagger, pairing a LifecycleOwner with a
 * BluetoothManager. create captures both providers, and get reads them and passes the values to
 * newInstance, which invokes the receiver's constructor. newInstance can also be called directly
 * with ready values, skipping the providers.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

import androidx.lifecycle.LifecycleOwner;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BluetoothStateReceiver_Factory implements Factory<BluetoothStateReceiver> {
  private final Provider<LifecycleOwner> lifecycleOwnerProvider;

  private final Provider<BluetoothManager> bluetoothManagerProvider;

  private BluetoothStateReceiver_Factory(Provider<LifecycleOwner> lifecycleOwnerProvider,
      Provider<BluetoothManager> bluetoothManagerProvider) {
    this.lifecycleOwnerProvider = lifecycleOwnerProvider;
    this.bluetoothManagerProvider = bluetoothManagerProvider;
  }

  @Override
  public BluetoothStateReceiver get() {
    // Providers are read on each call, with the lifecycle owner requested before the manager.
    return newInstance(lifecycleOwnerProvider.get(), bluetoothManagerProvider.get());
  }

  public static BluetoothStateReceiver_Factory create(Provider<LifecycleOwner> lifecycleOwnerProvider,
      Provider<BluetoothManager> bluetoothManagerProvider) {
    return new BluetoothStateReceiver_Factory(lifecycleOwnerProvider, bluetoothManagerProvider);
  }

  public static BluetoothStateReceiver newInstance(LifecycleOwner lifecycleOwner,
      BluetoothManager bluetoothManager) {
    return new BluetoothStateReceiver(lifecycleOwner, bluetoothManager);
  }
}
