/*
 * Supplies the constant true entry that puts E2ESupportAccessViewModel into Hilt's view-model key
 * set by calling KeyModule.provide(). It holds no state, so one shared instance serves all
 * callers.
 */
package com.belmevo.app.ui.settings;

import dagger.internal.Factory;

public final class E2ESupportAccessViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static E2ESupportAccessViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is initialized on first access, so the single instance is built lazily and
    // only once.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return E2ESupportAccessViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final E2ESupportAccessViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new E2ESupportAccessViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
