/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean>. get() returns its constant boxed, and
 * create() returns one shared instance kept in a nested holder class.
 */
package com.belmevo.app.ui.nextingtasks;

import dagger.internal.Factory;

public final class ConsoleInboxViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ConsoleInboxViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ConsoleInboxViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Built the first time InstanceHolder is touched, which happens in create(), and reused for
     * every later call.
     */
    static final ConsoleInboxViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ConsoleInboxViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
