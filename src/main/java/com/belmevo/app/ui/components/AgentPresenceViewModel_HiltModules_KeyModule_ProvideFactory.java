/*
 * Supplies the KeySet marker value by delegating to KeyModule.provide, and one shared instance of
 * this factory serves every caller.
 */
package com.belmevo.app.ui.components;

import dagger.internal.Factory;

public final class AgentPresenceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AgentPresenceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns the same instance on every call; the factory holds no state, so a single instance
    // serves all callers.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AgentPresenceViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating INSTANCE until create first runs, and JVM class
   * initialization guarantees that creation happens once.
   */
  private static final class InstanceHolder {
    static final AgentPresenceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AgentPresenceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
