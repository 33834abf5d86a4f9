/*
 * Builds ECTaskerImpl instances for dependency injection. On each get() call it resolves a
 * CoroutineScope provider and a logger provider and passes both to the constructor through
 * newInstance.
 */
package com.dorsazo.ekoconnect.tasker;

import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class ECTaskerImpl_Factory implements Factory<ECTaskerImpl> {
  private final Provider<CoroutineScope> coroutineScopeProvider;

  private final Provider<ECLogger> loggerProvider;

  private ECTaskerImpl_Factory(Provider<CoroutineScope> coroutineScopeProvider,
      Provider<ECLogger> loggerProvider) {
    this.coroutineScopeProvider = coroutineScopeProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ECTaskerImpl get() {
    // Each call creates a new ECTaskerImpl. Whether these instances share one CoroutineScope
    // depends only on what the scope provider returns.
    return newInstance(coroutineScopeProvider.get(), loggerProvider.get());
  }

  public static ECTaskerImpl_Factory create(Provider<CoroutineScope> coroutineScopeProvider,
      Provider<ECLogger> loggerProvider) {
    return new ECTaskerImpl_Factory(coroutineScopeProvider, loggerProvider);
  }

  public static ECTaskerImpl newInstance(CoroutineScope coroutineScope, ECLogger logger) {
    return new ECTaskerImpl(coroutineScope, logger);
  }
}
