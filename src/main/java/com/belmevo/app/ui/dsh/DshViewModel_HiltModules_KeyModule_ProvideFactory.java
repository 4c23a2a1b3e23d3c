/*
 * Gives Dagger KeyModule's constant true through one shared instance, which the holder class
 * creates on the first create() call. get() and provide() both forward to KeyModule.
 */
package com.belmevo.app.ui.dsh;

import dagger.internal.Factory;

public final class DshViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DshViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DshViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises INSTANCE once, on first access, without locking.
   */
  private static final class InstanceHolder {
    static final DshViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DshViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
