/*
 * Supplies the ECTasker by passing a CoroutineScope and a logger, both fetched on each get(), to
 * EkoModule.provideTaskManager and rejecting a null result.
 */
package com.dorsazo.ekoconnect.di;

import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class EkoModule_ProvideTaskManagerFactory implements Factory<ECTasker> {
  private final EkoModule module;

  /**
   * The scope is handed to the module as masterScope; this factory only forwards it and neither
   * starts nor cancels it.
   */
  private final Provider<CoroutineScope> masterScopeProvider;

  private final Provider<ECLogger> loggerProvider;

  private EkoModule_ProvideTaskManagerFactory(EkoModule module,
      Provider<CoroutineScope> masterScopeProvider, Provider<ECLogger> loggerProvider) {
    this.module = module;
    this.masterScopeProvider = masterScopeProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ECTasker get() {
    return provideTaskManager(module, masterScopeProvider.get(), loggerProvider.get());
  }

  public static EkoModule_ProvideTaskManagerFactory create(EkoModule module,
      Provider<CoroutineScope> masterScopeProvider, Provider<ECLogger> loggerProvider) {
    return new EkoModule_ProvideTaskManagerFactory(module, masterScopeProvider, loggerProvider);
  }

  public static ECTasker provideTaskManager(EkoModule module, CoroutineScope masterScope,
      ECLogger logger) {
    // checkNotNullFromProvides throws NullPointerException if provideTaskManager returns null.
    return Preconditions.checkNotNullFromProvides(module.provideTaskManager(masterScope, logger));
  }
}
