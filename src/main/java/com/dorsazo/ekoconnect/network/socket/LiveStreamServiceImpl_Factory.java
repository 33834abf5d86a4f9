/*
 * Builds LiveStreamServiceImpl instances for dependency injection. The private constructor only
 * stores seven providers, and create() is the way to obtain a factory from outside. On each get()
 * call the factory resolves one value from every provider and passes them to newInstance, which
 * calls the service constructor. newInstance can also be called directly when the values are
 * already at hand. The factory holds no state besides the providers.
 */
package com.dorsazo.ekoconnect.network.socket;

import com.dorsazo.ekoconnect.device.DeviceRepository;
import com.dorsazo.ekoconnect.recording.RecordingService;
import com.dorsazo.ekoconnect.repo.LiveStreamRepository;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class LiveStreamServiceImpl_Factory implements Factory<LiveStreamServiceImpl> {
  /**
   * Each field holds a provider rather than a resolved value, so no dependency is looked up until
   * get() runs.
   */
  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<LiveStreamRepository> liveStreamRepositoryProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<ECLogger> loggerProvider;

  private final Provider<RecordingService> recordingServiceProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private LiveStreamServiceImpl_Factory(Provider<OkHttpClient> httpClientProvider,
      Provider<LiveStreamRepository> liveStreamRepositoryProvider, Provider<Moshi> moshiProvider,
      Provider<ECTasker> ecTaskerProvider, Provider<ECLogger> loggerProvider,
      Provider<RecordingService> recordingServiceProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    this.httpClientProvider = httpClientProvider;
    this.liveStreamRepositoryProvider = liveStreamRepositoryProvider;
    this.moshiProvider = moshiProvider;
    this.ecTaskerProvider = ecTaskerProvider;
    this.loggerProvider = loggerProvider;
    this.recordingServiceProvider = recordingServiceProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  @Override
  public LiveStreamServiceImpl get() {
    // All seven providers are resolved on every call, in the constructor's parameter order.
    // Whether two calls share an OkHttpClient or a repository depends on how those providers are
    // scoped, not on this factory.
    return newInstance(httpClientProvider.get(), liveStreamRepositoryProvider.get(), moshiProvider.get(), ecTaskerProvider.get(), loggerProvider.get(), recordingServiceProvider.get(), deviceRepositoryProvider.get());
  }

  /**
   * Wraps the given providers without resolving any of them, and checks none of them for null.
   */
  public static LiveStreamServiceImpl_Factory create(
      Provider<OkHttpClient> httpClientProvider,
      Provider<LiveStreamRepository> liveStreamRepositoryProvider, Provider<Moshi> moshiProvider,
      Provider<ECTasker> ecTaskerProvider, Provider<ECLogger> loggerProvider,
      Provider<RecordingService> recordingServiceProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    return new LiveStreamServiceImpl_Factory(httpClientProvider, liveStreamRepositoryProvider, moshiProvider, ecTaskerProvider, loggerProvider, recordingServiceProvider, deviceRepositoryProvider);
  }

  public static LiveStreamServiceImpl newInstance(OkHttpClient httpClient,
      LiveStreamRepository liveStreamRepository, Moshi moshi, ECTasker ecTasker, ECLogger logger,
      RecordingService recordingService, DeviceRepository deviceRepository) {
    return new LiveStreamServiceImpl(httpClient, liveStreamRepository, moshi, ecTasker, logger, recordingService, deviceRepository);
  }
}
