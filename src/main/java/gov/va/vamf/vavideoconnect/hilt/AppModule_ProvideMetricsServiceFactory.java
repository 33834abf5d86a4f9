/*
 * Supplies MetricsService to Dagger: each get() takes a RequestQueue from its provider and passes
 * it to AppModule.provideMetricsService, with no caching here.
 */
package gov.va.vamf.vavideoconnect.hilt;

import com.android.volley.RequestQueue;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import gov.va.vamf.vavideoconnect.services.logging.MetricsService;

import javax.inject.Provider;

public final class AppModule_ProvideMetricsServiceFactory implements Factory<MetricsService> {
  private final Provider<RequestQueue> requestQueueProvider;

  public AppModule_ProvideMetricsServiceFactory(Provider<RequestQueue> requestQueueProvider) {
    this.requestQueueProvider = requestQueueProvider;
  }

  @Override
  public MetricsService get() {
    return provideMetricsService(requestQueueProvider.get());
  }

  public static AppModule_ProvideMetricsServiceFactory create(
      Provider<RequestQueue> requestQueueProvider) {
    return new AppModule_ProvideMetricsServiceFactory(requestQueueProvider);
  }

  public static MetricsService provideMetricsService(RequestQueue requestQueue) {
    // Throws if the module method returns null, because this binding is not declared nullable.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMetricsService(requestQueue));
  }
}
