/*
 * Gives Dagger the KeyModule's constant true through one shared factory instance. That instance is
 * created by the holder class the first time create() runs. Both get() and provide() forward to
 * KeyModule.provide().
 */
package com.belmevo.app.ui.cursor;

import dagger.internal.Factory;

public final class CursorConnectionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CursorConnectionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CursorConnectionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder idiom lets the JVM initialise INSTANCE once, on first access, with no explicit
   * locking.
   */
  private static final class InstanceHolder {
    static final CursorConnectionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CursorConnectionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
