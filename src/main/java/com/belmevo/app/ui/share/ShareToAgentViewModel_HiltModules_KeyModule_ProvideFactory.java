/*
 * Exposes KeyModule.provide as a Factory<Boolean>. create always returns one instance, held in a
 * nested class so it is built on first use; get boxes the constant true on every call.
 */
package com.belmevo.app.ui.share;

import dagger.internal.Factory;

public final class ShareToAgentViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ShareToAgentViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ShareToAgentViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ShareToAgentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ShareToAgentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
