/*
 * Fills the metricsService field of a CallService that already exists. Each injectMembers call
 * asks the provider for a MetricsService and stores it through injectMetricsService.
 */
package gov.va.vamf.vavideoconnect.services.videoconference;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import gov.va.vamf.vavideoconnect.services.logging.MetricsService;

import javax.inject.Provider;

public final class CallService_MembersInjector implements MembersInjector<CallService> {
  private final Provider<MetricsService> metricsServiceProvider;

  public CallService_MembersInjector(Provider<MetricsService> metricsServiceProvider) {
    this.metricsServiceProvider = metricsServiceProvider;
  }

  public static MembersInjector<CallService> create(
      Provider<MetricsService> metricsServiceProvider) {
    return new CallService_MembersInjector(metricsServiceProvider);
  }

  @Override
  public void injectMembers(CallService instance) {
    injectMetricsService(instance, metricsServiceProvider.get());
  }

  /**
   * The annotation records which field this setter targets. The static method lets other code
   * assign the field directly, so the field cannot be private.
   */
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.services.videoconference.CallService.metricsService")
  public static void injectMetricsService(CallService instance,
      MetricsService metricsService) {
    // Replaces any value the field already holds.
    instance.metricsService = metricsService;
  }
}
