/*
 * Exposes KeyModule's true key-set entry as a shared Dagger factory whose get goes through provide
 * to PiViewModel_HiltModules.KeyModule.provide.
 */
package com.belmevo.app.ui.pi;

import dagger.internal.Factory;

public final class PiViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PiViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PiViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder, so the instance is built when create first runs.
   */
  private static final class InstanceHolder {
    static final PiViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PiViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
