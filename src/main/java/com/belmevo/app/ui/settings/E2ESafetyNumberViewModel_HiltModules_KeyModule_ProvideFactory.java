/*
 * Supplies KeyModule's constant true as a Boolean. create always returns the single shared
 * factory, since the factory holds no state.
 */
package com.belmevo.app.ui.settings;

import dagger.internal.Factory;

public final class E2ESafetyNumberViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static E2ESafetyNumberViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return E2ESafetyNumberViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder loads only on the first create call, giving one lazily built, thread-safe instance.
   */
  private static final class InstanceHolder {
    static final E2ESafetyNumberViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new E2ESafetyNumberViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
