/*
 * Exposes the key-set marker as a Factory of Boolean. The create method returns one shared
 * instance from a holder class, which is initialised on first use. The get method delegates to
 * KeyModule.provide, which always yields true.
 */
package com.belmevo.app.ui.remote;

import dagger.internal.Factory;

public final class RemoteHostListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RemoteHostListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RemoteHostListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final RemoteHostListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RemoteHostListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
