/*
 * Exposes KeyModule's constant true as a Dagger Factory for TwoFactorStatusViewModel's key-set
 * entry. The static create method returns one shared instance held by a nested holder class. The
 * get and provide methods both delegate to KeyModule.provide.
 */
package com.belmevo.app.ui.settings;

import dagger.internal.Factory;

public final class TwoFactorStatusViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TwoFactorStatusViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TwoFactorStatusViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Under JVM class-initialization rules, INSTANCE is built once, when create first touches this
   * holder.
   */
  private static final class InstanceHolder {
    static final TwoFactorStatusViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TwoFactorStatusViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
