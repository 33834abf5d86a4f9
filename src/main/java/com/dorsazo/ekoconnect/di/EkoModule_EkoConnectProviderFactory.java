/*
 * Adapts the EkoModule method that builds the IEkoConnect object to Dagger's Factory interface. It
 * holds the module plus seven providers (context, logger, recording service, live-stream service,
 * auth repository, device repository, task manager); get resolves each one and passes the values
 * to the module, and the static helper rejects a null result. In the component this factory sits
 * inside DoubleCheck, so the module method runs once per component.
 */
package com.dorsazo.ekoconnect.di;

import android.content.Context;

import com.dorsazo.ekoconnect.IEkoConnect;
import com.dorsazo.ekoconnect.auth.AuthRepository;
import com.dorsazo.ekoconnect.device.DeviceRepository;
import com.dorsazo.ekoconnect.network.socket.LiveStreamService;
import com.dorsazo.ekoconnect.recording.RecordingService;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EkoModule_EkoConnectProviderFactory implements Factory<IEkoConnect> {
  // The module whose ekoConnectProvider method is invoked; the component passes the same EkoModule
  // instance to every EkoModule factory.
  private final EkoModule module;

  private final Provider<Context> appContextProvider;

  private final Provider<ECLogger> loggerProvider;

  private final Provider<RecordingService> recordingServiceProvider;

  private final Provider<LiveStreamService> liveStreamServiceProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private EkoModule_EkoConnectProviderFactory(EkoModule module,
      Provider<Context> appContextProvider, Provider<ECLogger> loggerProvider,
      Provider<RecordingService> recordingServiceProvider,
      Provider<LiveStreamService> liveStreamServiceProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider, Provider<ECTasker> ecTaskerProvider) {
    this.module = module;
    this.appContextProvider = appContextProvider;
    this.loggerProvider = loggerProvider;
    this.recordingServiceProvider = recordingServiceProvider;
    this.liveStreamServiceProvider = liveStreamServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.ecTaskerProvider = ecTaskerProvider;
  }

  @Override
  public IEkoConnect get() {
    // Arguments are evaluated left to right, so the first call requests context, logger, recording
    // service, live-stream service, auth repository, device repository and task manager in that
    // order; some may already exist because an earlier one needed them, as the recording service
    // needs the task manager, and any exception from a provider propagates before the module is
    // reached.
    return ekoConnectProvider(module, appContextProvider.get(), loggerProvider.get(), recordingServiceProvider.get(), liveStreamServiceProvider.get(), authRepositoryProvider.get(), deviceRepositoryProvider.get(), ecTaskerProvider.get());
  }

  public static EkoModule_EkoConnectProviderFactory create(EkoModule module,
      Provider<Context> appContextProvider, Provider<ECLogger> loggerProvider,
      Provider<RecordingService> recordingServiceProvider,
      Provider<LiveStreamService> liveStreamServiceProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider, Provider<ECTasker> ecTaskerProvider) {
    return new EkoModule_EkoConnectProviderFactory(module, appContextProvider, loggerProvider, recordingServiceProvider, liveStreamServiceProvider, authRepositoryProvider, deviceRepositoryProvider, ecTaskerProvider);
  }

  public static IEkoConnect ekoConnectProvider(EkoModule instance, Context appContext,
      ECLogger logger, RecordingService recordingService, LiveStreamService liveStreamService,
      AuthRepository authRepository, DeviceRepository deviceRepository, ECTasker ecTasker) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so this
    // path never hands out a null IEkoConnect.
    return Preconditions.checkNotNullFromProvides(instance.ekoConnectProvider(appContext, logger, recordingService, liveStreamService, authRepository, deviceRepository, ecTasker));
  }
}
