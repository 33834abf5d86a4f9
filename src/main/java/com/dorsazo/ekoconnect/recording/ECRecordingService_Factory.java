/*
 * Builds ECRecordingService instances for dependency injection. Each get() call resolves the
 * Android Context, the tasker, the RecordingRepository and the logger in that order, then hands
 * them to newInstance, which calls the constructor. The repository is requested through the
 * RecordingRepository type, so the service receives whatever implementation the injection graph
 * binds to that type.
 */
package com.dorsazo.ekoconnect.recording;

import android.content.Context;

import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ECRecordingService_Factory implements Factory<ECRecordingService> {
  private final Provider<Context> contextProvider;

  private final Provider<ECTasker> ecTaskerProvider;

  private final Provider<RecordingRepository> recordingRepositoryProvider;

  private final Provider<ECLogger> loggerProvider;

  private ECRecordingService_Factory(Provider<Context> contextProvider,
      Provider<ECTasker> ecTaskerProvider,
      Provider<RecordingRepository> recordingRepositoryProvider, Provider<ECLogger> loggerProvider) {
    this.contextProvider = contextProvider;
    this.ecTaskerProvider = ecTaskerProvider;
    this.recordingRepositoryProvider = recordingRepositoryProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ECRecordingService get() {
    // A new ECRecordingService is constructed on every call, so any single shared instance has to
    // come from scoping outside this factory.
    return newInstance(contextProvider.get(), ecTaskerProvider.get(), recordingRepositoryProvider.get(), loggerProvider.get());
  }

  public static ECRecordingService_Factory create(Provider<Context> contextProvider,
      Provider<ECTasker> ecTaskerProvider,
      Provider<RecordingRepository> recordingRepositoryProvider, Provider<ECLogger> loggerProvider) {
    return new ECRecordingService_Factory(contextProvider, ecTaskerProvider, recordingRepositoryProvider, loggerProvider);
  }

  public static ECRecordingService newInstance(Context context, ECTasker ecTasker,
      RecordingRepository recordingRepository, ECLogger logger) {
    return new ECRecordingService(context, ecTasker, recordingRepository, logger);
  }
}
