/*
 * Fills a MainActivity's injected fields from three providers. injectMembers first sets the
 * configService and pulse fields declared on the VVCBaseActivity base class, using that class's
 * own injector. It then sets playReviewManager on MainActivity itself. Each provider is queried
 * once per injectMembers call. The constructor is private, so create() is the only way to build
 * this injector.
 */
package gov.va.vamf.vavideoconnect.ui;

import com.google.android.play.core.review.ReviewManager;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.pulse.PulseDelegate;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;
import gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity_MembersInjector;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ConfigService> configServiceProvider;

  /**
   * Despite its name, this provides PulseDelegate objects, which are written into the base class's
   * pulse field.
   */
  private final Provider<PulseDelegate> pulseProvider;

  private final Provider<ReviewManager> playReviewManagerProvider;

  private MainActivity_MembersInjector(Provider<ConfigService> configServiceProvider,
      Provider<PulseDelegate> pulseProvider, Provider<ReviewManager> playReviewManagerProvider) {
    this.configServiceProvider = configServiceProvider;
    this.pulseProvider = pulseProvider;
    this.playReviewManagerProvider = playReviewManagerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<ConfigService> configServiceProvider, Provider<PulseDelegate> pulseProvider,
      Provider<ReviewManager> playReviewManagerProvider) {
    return new MainActivity_MembersInjector(configServiceProvider, pulseProvider, playReviewManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    VVCBaseActivity_MembersInjector.injectConfigService(instance, configServiceProvider.get());
    VVCBaseActivity_MembersInjector.injectPulse(instance, pulseProvider.get());
    injectPlayReviewManager(instance, playReviewManagerProvider.get());
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.MainActivity.playReviewManager")
  public static void injectPlayReviewManager(MainActivity instance,
      ReviewManager playReviewManager) {
    // The field is assigned directly, so it cannot be private in MainActivity. Because the method
    // is static, callers can inject the field without building this injector.
    instance.playReviewManager = playReviewManager;
  }
}
