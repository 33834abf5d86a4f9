/*
 * Supplies LiveStreamService instances by holding the module plus one provider per dependency. On
 * each get(), it pulls a fresh value from every provider and hands them to
 * EkoModule.provideLiveStreamService. The static provideLiveStreamService does the actual module
 * call and the null check, so code that already holds all seven dependencies can skip the
 * providers. Instances come only from create(), because the constructor is private. No result is
 * cached here: how often get() runs, and so how often a service is built, is decided by whoever
 * holds this factory.
 */
package com.dorsazo.ekoconnect.di;

import com.dorsazo.ekoconnect.device.DeviceRepository;
import com.dorsazo.ekoconnect.network.socket.LiveStreamService;
import com.dorsazo.ekoconnect.recording.RecordingService;
import com.dorsazo.ekoconnect.repo.LiveStreamRepository;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class EkoModule_ProvideLiveStreamServiceFactory implements Factory<LiveStreamService> {
  /**
   * Module whose provideLiveStreamService method builds the service; it is set once in the
   * constructor and never replaced.
   */
  private final EkoModule module;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<LiveStreamRepository> liveStreamRepositoryProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<ECLogger> loggerProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<RecordingService> recordingServiceProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private EkoModule_ProvideLiveStreamServiceFactory(EkoModule module,
      Provider<OkHttpClient> httpClientProvider,
      Provider<LiveStreamRepository> liveStreamRepositoryProvider, Provider<Moshi> moshiProvider,
      Provider<ECLogger> loggerProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<RecordingService> recordingServiceProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
    this.liveStreamRepositoryProvider = liveStreamRepositoryProvider;
    this.moshiProvider = moshiProvider;
    this.loggerProvider = loggerProvider;
    this.ecTaskerProvider = ecTaskerProvider;
    this.recordingServiceProvider = recordingServiceProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  @Override
  public LiveStreamService get() {
    // Java evaluates arguments left to right, so the providers are queried in the order
    // httpClient, liveStreamRepository, moshi, logger, tasker, recordingService, deviceRepository.
    // If one of them throws, the later ones are not called and no service is built.
    return provideLiveStreamService(module, httpClientProvider.get(), liveStreamRepositoryProvider.get(), moshiProvider.get(), loggerProvider.get(), ecTaskerProvider.get(), recordingServiceProvider.get(), deviceRepositoryProvider.get());
  }

  public static EkoModule_ProvideLiveStreamServiceFactory create(EkoModule module,
      Provider<OkHttpClient> httpClientProvider,
      Provider<LiveStreamRepository> liveStreamRepositoryProvider, Provider<Moshi> moshiProvider,
      Provider<ECLogger> loggerProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<RecordingService> recordingServiceProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    return new EkoModule_ProvideLiveStreamServiceFactory(module, httpClientProvider, liveStreamRepositoryProvider, moshiProvider, loggerProvider, ecTaskerProvider, recordingServiceProvider, deviceRepositoryProvider);
  }

  public static LiveStreamService provideLiveStreamService(EkoModule module,
      OkHttpClient client, LiveStreamRepository liveStreamRepository, Moshi moshi,
      ECLogger logger, ECTasker tasker, RecordingService recordingService,
      DeviceRepository deviceRepository) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, so get()
    // never hands out a null service.
    return Preconditions.checkNotNullFromProvides(module.provideLiveStreamService(client, liveStreamRepository, moshi, logger, tasker, recordingService, deviceRepository));
  }
}
