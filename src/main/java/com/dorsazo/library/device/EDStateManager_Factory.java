/*
 * Dagger factory for EDStateManager. create hands out one shared factory, built lazily through the
 * holder class. get still constructs a new EDStateManager on each call.
 */
package com.dorsazo.library.device;

import dagger.internal.Factory;

public final class EDStateManager_Factory implements Factory<EDStateManager> {
  @Override
  public EDStateManager get() {
    return newInstance();
  }

  public static EDStateManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static EDStateManager newInstance() {
    return new EDStateManager();
  }

  private static final class InstanceHolder {
    static final EDStateManager_Factory INSTANCE = new EDStateManager_Factory();
  }
}
