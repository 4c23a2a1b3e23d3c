/*
 * Supplies the boolean key-set entry for the chat view model. create returns one shared instance,
 * whose get boxes the true returned by KeyModule.provide.
 */
package com.belmevo.app.ui.grok;

import dagger.internal.Factory;

public final class GrokChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GrokChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GrokChatViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building the instance until create first touches it.
   */
  private static final class InstanceHolder {
    static final GrokChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GrokChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
