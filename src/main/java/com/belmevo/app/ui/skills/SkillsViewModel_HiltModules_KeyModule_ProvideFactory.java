/*
 * Dagger factory for the SkillsViewModel key-set entry. One shared instance from the holder class,
 * whose get boxes the true marker from KeyModule.provide.
 */
package com.belmevo.app.ui.skills;

import dagger.internal.Factory;

public final class SkillsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SkillsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SkillsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The instance is created on first access to create.
   */
  private static final class InstanceHolder {
    static final SkillsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SkillsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
