/*
 * Presents KeyModule.provide as a Factory of Boolean. create returns a single shared instance from
 * a nested holder, and get boxes provide's constant result.
 */
package com.belmevo.app.ui.cc;

import dagger.internal.Factory;

public final class SlashCommandViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * The factory is stateless, so one instance serves every caller.
   */
  public static SlashCommandViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SlashCommandViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * JVM class initialisation builds INSTANCE once, on the first call to create.
   */
  private static final class InstanceHolder {
    static final SlashCommandViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SlashCommandViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
