/*
 * Builds EkoConnect instances for Dagger from seven dependency providers. create stores the
 * providers. Each get call then resolves every one of them in constructor-argument order and hands
 * the results to newInstance, which calls the EkoConnect constructor directly. The factory keeps
 * no instance of its own, so whether repeated get calls share dependencies depends only on what
 * the providers return.
 */
package com.dorsazo.ekoconnect;

import android.content.Context;

import com.dorsazo.ekoconnect.auth.AuthRepository;
import com.dorsazo.ekoconnect.device.DeviceRepository;
import com.dorsazo.ekoconnect.network.socket.LiveStreamService;
import com.dorsazo.ekoconnect.recording.RecordingService;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EkoConnect_Factory implements Factory<EkoConnect> {
  private final Provider<Context> contextProvider;

  private final Provider<ECLogger> loggerProvider;

  private final Provider<RecordingService> recordingServiceProvider;

  private final Provider<LiveStreamService> liveStreamServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  /**
   * Private so that instances come only through create; the fields are final and set once, so a
   * given factory always resolves the same seven providers.
   */
  private EkoConnect_Factory(Provider<Context> contextProvider,
      Provider<ECLogger> loggerProvider, Provider<RecordingService> recordingServiceProvider,
      Provider<LiveStreamService> liveStreamServiceProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider, Provider<ECTasker> ecTaskerProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
    this.recordingServiceProvider = recordingServiceProvider;
    this.liveStreamServiceProvider = liveStreamServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.ecTaskerProvider = ecTaskerProvider;
  }

  /**
   * Each call resolves all seven providers anew and constructs a fresh EkoConnect; nothing is
   * cached here, so any reuse of one EkoConnect must come from outside this class.
   */
  @Override
  public EkoConnect get() {
    return newInstance(contextProvider.get(), loggerProvider.get(), recordingServiceProvider.get(), liveStreamServiceProvider.get(), authRepositoryProvider.get(), deviceRepositoryProvider.get(), ecTaskerProvider.get());
  }

  public static EkoConnect_Factory create(Provider<Context> contextProvider,
      Provider<ECLogger> loggerProvider, Provider<RecordingService> recordingServiceProvider,
      Provider<LiveStreamService> liveStreamServiceProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider, Provider<ECTasker> ecTaskerProvider) {
    return new EkoConnect_Factory(contextProvider, loggerProvider, recordingServiceProvider, liveStreamServiceProvider, authRepositoryProvider, deviceRepositoryProvider, ecTaskerProvider);
  }

  /**
   * Takes dependencies that are already resolved, so an EkoConnect can be built without any
   * providers; the argument order must match the EkoConnect constructor exactly.
   */
  public static EkoConnect newInstance(Context context, ECLogger logger,
      RecordingService recordingService, LiveStreamService liveStreamService,
      AuthRepository authRepository, DeviceRepository deviceRepository, ECTasker ecTasker) {
    return new EkoConnect(context, logger, recordingService, liveStreamService, authRepository, deviceRepository, ecTasker);
  }
}
