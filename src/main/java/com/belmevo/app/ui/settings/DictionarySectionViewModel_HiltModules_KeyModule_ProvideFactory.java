/*
 * Supplies KeyModule's constant true to Dagger, boxed as a Boolean. create always returns one
 * shared instance because the factory carries no state.
 */
package com.belmevo.app.ui.settings;

import dagger.internal.Factory;

public final class DictionarySectionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DictionarySectionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DictionarySectionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder is initialized only when create first touches it, so the single instance is built
   * lazily and thread-safely.
   */
  private static final class InstanceHolder {
    static final DictionarySectionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DictionarySectionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
