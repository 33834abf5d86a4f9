/*
 * Adapts EkoModule.provideCoroutineScope to Dagger's Factory interface, passing the resolved
 * logger to the module and rejecting a null scope.
 */
package com.dorsazo.ekoconnect.di;

import com.dorsazo.ekoconnect.utils.ECLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class EkoModule_ProvideCoroutineScopeFactory implements Factory<CoroutineScope> {
  private final EkoModule module;

  private final Provider<ECLogger> loggerProvider;

  private EkoModule_ProvideCoroutineScopeFactory(EkoModule module,
      Provider<ECLogger> loggerProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public CoroutineScope get() {
    // Nothing is cached here, and the component does not wrap this factory in DoubleCheck, so each
    // get calls the module again; the cached task-manager binding is its only consumer.
    return provideCoroutineScope(module, loggerProvider.get());
  }

  public static EkoModule_ProvideCoroutineScopeFactory create(EkoModule module,
      Provider<ECLogger> loggerProvider) {
    return new EkoModule_ProvideCoroutineScopeFactory(module, loggerProvider);
  }

  public static CoroutineScope provideCoroutineScope(EkoModule instance, ECLogger logger) {
    return Preconditions.checkNotNullFromProvides(instance.provideCoroutineScope(logger));
  }
}
