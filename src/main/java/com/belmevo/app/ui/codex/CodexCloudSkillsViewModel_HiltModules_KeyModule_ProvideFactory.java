/*
 * Supplies KeyModule's key-set flag as a Factory. get() and provide() both delegate to
 * KeyModule.provide(), so each returns true. create() returns one shared instance that
 * InstanceHolder sets up lazily.
 */
package com.belmevo.app.ui.codex;

import dagger.internal.Factory;

public final class CodexCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CodexCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CodexCloudSkillsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CodexCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CodexCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
