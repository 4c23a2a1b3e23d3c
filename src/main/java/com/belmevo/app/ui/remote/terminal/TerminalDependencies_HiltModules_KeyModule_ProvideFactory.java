/*
 * Hands KeyModule's constant true to Dagger as a boxed Boolean. create returns the same shared
 * factory on every call, because the factory holds no state.
 */
package com.belmevo.app.ui.remote.terminal;

import dagger.internal.Factory;

public final class TerminalDependencies_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TerminalDependencies_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TerminalDependencies_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class loads on the first create call, so the shared instance is built once, lazily,
   * with thread safety from class initialization.
   */
  private static final class InstanceHolder {
    static final TerminalDependencies_HiltModules_KeyModule_ProvideFactory INSTANCE = new TerminalDependencies_HiltModules_KeyModule_ProvideFactory();
  }
}
