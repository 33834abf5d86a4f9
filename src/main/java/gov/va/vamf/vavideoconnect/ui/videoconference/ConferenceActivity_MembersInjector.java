/*
 * Fills the injected fields of a ConferenceActivity, including two that belong to VVCBaseActivity.
 * injectMembers first sets the config service and pulse delegate through
 * VVCBaseActivity_MembersInjector. It then sets the activity's own Bluetooth manager, audio
 * switch, participant change listener and Bluetooth state receiver through the static methods
 * below. Each of the six providers is asked once per call.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference;

import com.twilio.audioswitch.AudioSwitch;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.pulse.PulseDelegate;
import gov.va.vamf.vavideoconnect.services.api.vsis.ParticipantChangeListener;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothManager;
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothStateReceiver;
import gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity_MembersInjector;

public final class ConferenceActivity_MembersInjector implements MembersInjector<ConferenceActivity> {
  private final Provider<ConfigService> configServiceProvider;

  private final Provider<PulseDelegate> pulseProvider;

  private final Provider<BluetoothManager> bluetoothManagerProvider;

  private final Provider<AudioSwitch> audioSwitchProvider;

  private final Provider<ParticipantChangeListener> participantChangeListenerProvider;

  private final Provider<BluetoothStateReceiver> bluetoothStateReceiverProvider;

  private ConferenceActivity_MembersInjector(Provider<ConfigService> configServiceProvider,
      Provider<PulseDelegate> pulseProvider, Provider<BluetoothManager> bluetoothManagerProvider,
      Provider<AudioSwitch> audioSwitchProvider,
      Provider<ParticipantChangeListener> participantChangeListenerProvider,
      Provider<BluetoothStateReceiver> bluetoothStateReceiverProvider) {
    this.configServiceProvider = configServiceProvider;
    this.pulseProvider = pulseProvider;
    this.bluetoothManagerProvider = bluetoothManagerProvider;
    this.audioSwitchProvider = audioSwitchProvider;
    this.participantChangeListenerProvider = participantChangeListenerProvider;
    this.bluetoothStateReceiverProvider = bluetoothStateReceiverProvider;
  }

  @Override
  public void injectMembers(ConferenceActivity instance) {
    // These two are set through the injector of VVCBaseActivity, which Hilt_ConferenceActivity
    // extends. Any change to that base class's injected fields therefore changes what has to be
    // passed in here.
    VVCBaseActivity_MembersInjector.injectConfigService(instance, configServiceProvider.get());
    VVCBaseActivity_MembersInjector.injectPulse(instance, pulseProvider.get());
    // The remaining four values are stored in ConferenceActivity's own fields.
    injectBluetoothManager(instance, bluetoothManagerProvider.get());
    injectAudioSwitch(instance, audioSwitchProvider.get());
    injectParticipantChangeListener(instance, participantChangeListenerProvider.get());
    injectBluetoothStateReceiver(instance, bluetoothStateReceiverProvider.get());
  }

  /**
   * Only stores the six providers. Their distinct types stop a reordering from compiling.
   */
  public static MembersInjector<ConferenceActivity> create(
      Provider<ConfigService> configServiceProvider, Provider<PulseDelegate> pulseProvider,
      Provider<BluetoothManager> bluetoothManagerProvider, Provider<AudioSwitch> audioSwitchProvider,
      Provider<ParticipantChangeListener> participantChangeListenerProvider,
      Provider<BluetoothStateReceiver> bluetoothStateReceiverProvider) {
    return new ConferenceActivity_MembersInjector(configServiceProvider, pulseProvider, bluetoothManagerProvider, audioSwitchProvider, participantChangeListenerProvider, bluetoothStateReceiverProvider);
  }

  /**
   * The field is assigned directly, so it must not be private on ConferenceActivity. A null value
   * is stored unchecked, and the same holds for the three methods below.
   */
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity.bluetoothManager")
  public static void injectBluetoothManager(ConferenceActivity instance,
      BluetoothManager bluetoothManager) {
    instance.bluetoothManager = bluetoothManager;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity.audioSwitch")
  public static void injectAudioSwitch(ConferenceActivity instance, AudioSwitch audioSwitch) {
    instance.audioSwitch = audioSwitch;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity.participantChangeListener")
  public static void injectParticipantChangeListener(ConferenceActivity instance,
      ParticipantChangeListener participantChangeListener) {
    // Each static method sets its one field without fetching the other dependencies.
    instance.participantChangeListener = participantChangeListener;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity.bluetoothStateReceiver")
  public static void injectBluetoothStateReceiver(ConferenceActivity instance,
      BluetoothStateReceiver bluetoothStateReceiver) {
    instance.bluetoothStateReceiver = bluetoothStateReceiver;
  }
}
