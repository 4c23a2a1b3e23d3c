/*
 * Supplies the KeyModule flag as a Dagger factory. get() boxes the boolean returned by
 * KeyModule.provide(). create() returns one shared instance held in InstanceHolder.
 */
package com.belmevo.app.ui.cc;

import dagger.internal.Factory;

public final class AgentComposeVoiceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AgentComposeVoiceViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AgentComposeVoiceViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The JVM builds this once, the first time create() touches InstanceHolder, so every create()
     * call returns the same object.
     */
    static final AgentComposeVoiceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AgentComposeVoiceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
