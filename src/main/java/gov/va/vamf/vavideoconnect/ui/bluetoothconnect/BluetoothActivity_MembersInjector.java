/*
 * Fills the injected fields of a BluetoothActivity from three providers. injectMembers first sets
 * the base-activity fields, the config service and the pulse delegate, through
 * VVCBaseActivity_MembersInjector, and then sets the activity's own bluetoothStateReceiver field.
 * The static inject method writes the field directly, so that field must stay visible to code in
 * this package.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.pulse.PulseDelegate;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;
import gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity_MembersInjector;

public final class BluetoothActivity_MembersInjector implements MembersInjector<BluetoothActivity> {
  private final Provider<ConfigService> configServiceProvider;

  private final Provider<PulseDelegate> pulseProvider;

  private final Provider<BluetoothStateReceiver> bluetoothStateReceiverProvider;

  private BluetoothActivity_MembersInjector(Provider<ConfigService> configServiceProvider,
      Provider<PulseDelegate> pulseProvider,
      Provider<BluetoothStateReceiver> bluetoothStateReceiverProvider) {
    this.configServiceProvider = configServiceProvider;
    this.pulseProvider = pulseProvider;
    this.bluetoothStateReceiverProvider = bluetoothStateReceiverProvider;
  }

  @Override
  public void injectMembers(BluetoothActivity instance) {
    // Base-class fields are set before the subclass's own field, and each provider is read once
    // per injection.
    VVCBaseActivity_MembersInjector.injectConfigService(instance, configServiceProvider.get());
    VVCBaseActivity_MembersInjector.injectPulse(instance, pulseProvider.get());
    injectBluetoothStateReceiver(instance, bluetoothStateReceiverProvider.get());
  }

  public static MembersInjector<BluetoothActivity> create(
      Provider<ConfigService> configServiceProvider, Provider<PulseDelegate> pulseProvider,
      Provider<BluetoothStateReceiver> bluetoothStateReceiverProvider) {
    return new BluetoothActivity_MembersInjector(configServiceProvider, pulseProvider, bluetoothStateReceiverProvider);
  }

  /**
   * The annotation names the fully qualified field this method writes, so renaming the field means
   * changing this string too.
   */
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothActivity.bluetoothStateReceiver")
  public static void injectBluetoothStateReceiver(BluetoothActivity instance,
      BluetoothStateReceiver bluetoothStateReceiver) {
    instance.bluetoothStateReceiver = bluetoothStateReceiver;
  }
}
