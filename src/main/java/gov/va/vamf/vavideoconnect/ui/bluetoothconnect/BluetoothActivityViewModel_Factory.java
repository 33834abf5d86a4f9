/*
 * Builds BluetoothActivityViewModel instances for Dagger from two providers, one for the
 * saved-peripheral repository and one for BluetoothManager. create wraps the providers once, and
 * each get call then pulls a value from both and hands them to newInstance, which calls the
 * constructor directly.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.data.repository.SavedPeripheralRepository;

public final class BluetoothActivityViewModel_Factory implements Factory<BluetoothActivityViewModel> {
  private final Provider<SavedPeripheralRepository> repositoryProvider;

  private final Provider<BluetoothManager> bluetoothManagerProvider;

  private BluetoothActivityViewModel_Factory(Provider<SavedPeripheralRepository> repositoryProvider,
      Provider<BluetoothManager> bluetoothManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.bluetoothManagerProvider = bluetoothManagerProvider;
  }

  @Override
  public BluetoothActivityViewModel get() {
    // Both providers are read on every call, repository first, so whether instances are shared is
    // decided by the providers' bindings, not by this factory.
    return newInstance(repositoryProvider.get(), bluetoothManagerProvider.get());
  }

  public static BluetoothActivityViewModel_Factory create(
      Provider<SavedPeripheralRepository> repositoryProvider,
      Provider<BluetoothManager> bluetoothManagerProvider) {
    return new BluetoothActivityViewModel_Factory(repositoryProvider, bluetoothManagerProvider);
  }

  public static BluetoothActivityViewModel newInstance(SavedPeripheralRepository repository,
      BluetoothManager bluetoothManager) {
    return new BluetoothActivityViewModel(repository, bluetoothManager);
  }
}
