/*
 * Fills VVCBaseActivity's configService and pulse fields after the activity is built. create()
 * captures one provider per field. injectMembers() asks each provider for a value and writes it
 * through the matching static setter, and either setter can also be called on its own to set a
 * single field.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.pulse.PulseDelegate;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;

public final class VVCBaseActivity_MembersInjector implements MembersInjector<VVCBaseActivity> {
  private final Provider<ConfigService> configServiceProvider;

  private final Provider<PulseDelegate> pulseProvider;

  private VVCBaseActivity_MembersInjector(Provider<ConfigService> configServiceProvider,
      Provider<PulseDelegate> pulseProvider) {
    this.configServiceProvider = configServiceProvider;
    this.pulseProvider = pulseProvider;
  }

  public static MembersInjector<VVCBaseActivity> create(
      Provider<ConfigService> configServiceProvider, Provider<PulseDelegate> pulseProvider) {
    return new VVCBaseActivity_MembersInjector(configServiceProvider, pulseProvider);
  }

  @Override
  public void injectMembers(VVCBaseActivity instance) {
    // The config service is written before pulse, and each provider is asked once per injection.
    injectConfigService(instance, configServiceProvider.get());
    injectPulse(instance, pulseProvider.get());
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity.configService")
  public static void injectConfigService(VVCBaseActivity instance, ConfigService configService) {
    // This is a plain field assignment, so both fields need package-level or wider access.
    instance.configService = configService;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity.pulse")
  public static void injectPulse(VVCBaseActivity instance, PulseDelegate pulse) {
    instance.pulse = pulse;
  }
}
