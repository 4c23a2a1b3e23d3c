/*
 * Wraps the session view model's key-set marker as a Factory of Boolean. The create method returns
 * a single instance held in a lazily initialised nested class. The get method forwards to
 * KeyModule.provide, which always returns true.
 */
package com.belmevo.app.ui.remote;

import dagger.internal.Factory;

public final class RemoteSessionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RemoteSessionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RemoteSessionViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final RemoteSessionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RemoteSessionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
