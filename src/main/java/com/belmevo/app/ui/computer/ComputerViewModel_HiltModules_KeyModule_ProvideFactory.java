/*
 * Wraps KeyModule's constant true in a Dagger Factory. The factory has no state, so create returns
 * one shared instance.
 */
package com.belmevo.app.ui.computer;

import dagger.internal.Factory;

public final class ComputerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ComputerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ComputerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Under Java class initialization rules, the holder creates INSTANCE on the first create call,
   * once, without explicit locking.
   */
  private static final class InstanceHolder {
    static final ComputerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ComputerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
