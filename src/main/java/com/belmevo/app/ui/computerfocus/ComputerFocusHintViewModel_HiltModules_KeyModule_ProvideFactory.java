/*
 * Exposes KeyModule's constant true through a Dagger Factory. create always returns the same
 * single instance, because the factory holds no state.
 */
package com.belmevo.app.ui.computerfocus;

import dagger.internal.Factory;

public final class ComputerFocusHintViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ComputerFocusHintViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ComputerFocusHintViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Java class initialization creates INSTANCE once, the first time create touches this holder.
   */
  private static final class InstanceHolder {
    static final ComputerFocusHintViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ComputerFocusHintViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
