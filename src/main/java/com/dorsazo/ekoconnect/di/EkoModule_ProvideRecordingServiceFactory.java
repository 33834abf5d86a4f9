/*
 * Supplies RecordingService instances by resolving a Context, tasker, RecordingRepository and
 * logger on every get() and passing them to EkoModule.provideRecordingService. The factory keeps
 * no built service, so each get() goes back to the module. Repeated calls give separate services
 * unless the module, or the holder of this factory, reuses one.
 */
package com.dorsazo.ekoconnect.di;

import android.content.Context;

import com.dorsazo.ekoconnect.recording.RecordingRepository;
import com.dorsazo.ekoconnect.recording.RecordingService;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class EkoModule_ProvideRecordingServiceFactory implements Factory<RecordingService> {
  private final EkoModule module;

  private final Provider<Context> contextProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<RecordingRepository> recordingRepositoryProvider;

  private final Provider<ECLogger> loggerProvider;

  private EkoModule_ProvideRecordingServiceFactory(EkoModule module,
      Provider<Context> contextProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<ECLogger> loggerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.ecTaskerProvider = ecTaskerProvider;
    this.recordingRepositoryProvider = recordingRepositoryProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public RecordingService get() {
    // Each call queries all four providers again, in the order context, tasker, repository,
    // logger, before the module method runs. If any provider throws, the module is not reached.
    return provideRecordingService(module, contextProvider.get(), ecTaskerProvider.get(), recordingRepositoryProvider.get(), loggerProvider.get());
  }

  public static EkoModule_ProvideRecordingServiceFactory create(EkoModule module,
      Provider<Context> contextProvider, Provider<ECTasker> ecTaskerProvider,
      Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<ECLogger> loggerProvider) {
    return new EkoModule_ProvideRecordingServiceFactory(module, contextProvider, ecTaskerProvider, recordingRepositoryProvider, loggerProvider);
  }

  public static RecordingService provideRecordingService(EkoModule module, Context context,
      ECTasker tasker, RecordingRepository recordingRepository, ECLogger logger) {
    // A null from the module becomes a NullPointerException here instead of being returned to the
    // caller.
    return Preconditions.checkNotNullFromProvides(module.provideRecordingService(context, tasker, recordingRepository, logger));
  }
}
