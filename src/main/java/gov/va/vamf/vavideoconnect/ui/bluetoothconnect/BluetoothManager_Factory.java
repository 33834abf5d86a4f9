/*
 * Creates BluetoothManager instances for Dagger from an Android Context provider and an
 * IEkoConnect provider. create stores the two providers, and get reads both and hands them to
 * newInstance, which calls the BluetoothManager constructor.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

import android.content.Context;

import com.dorsazo.ekoconnect.IEkoConnect;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BluetoothManager_Factory implements Factory<BluetoothManager> {
  private final Provider<Context> contextProvider;

  private final Provider<IEkoConnect> ekoInstanceProvider;

  private BluetoothManager_Factory(Provider<Context> contextProvider,
      Provider<IEkoConnect> ekoInstanceProvider) {
    this.contextProvider = contextProvider;
    this.ekoInstanceProvider = ekoInstanceProvider;
  }

  @Override
  public BluetoothManager get() {
    // Each call reads both providers anew, so whether callers share one manager depends on the
    // binding's scope, not on this factory.
    return newInstance(contextProvider.get(), ekoInstanceProvider.get());
  }

  public static BluetoothManager_Factory create(Provider<Context> contextProvider,
      Provider<IEkoConnect> ekoInstanceProvider) {
    return new BluetoothManager_Factory(contextProvider, ekoInstanceProvider);
  }

  public static BluetoothManager newInstance(Context context, IEkoConnect ekoInstance) {
    return new BluetoothManager(context, ekoInstance);
  }
}
