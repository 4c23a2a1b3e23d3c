/*
 * Dagger factory for the KeyModule key-set entry. A single shared instance comes from the holder
 * class, and its get boxes the true marker returned by KeyModule.provide.
 */
package com.belmevo.app.ui.skills;

import dagger.internal.Factory;

public final class AgentCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AgentCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AgentCloudSkillsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is built on first access to create.
   */
  private static final class InstanceHolder {
    static final AgentCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AgentCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
