/*
 * Supplies KeyModule's boolean entry as a Dagger factory: get boxes the result of provide, which
 * delegates to KeyModule.provide, and create hands out one shared instance.
 */
package com.belmevo.app.ui.openclaw;

import dagger.internal.Factory;

public final class OpenClawManagementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OpenClawManagementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OpenClawManagementViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building the single instance until create first touches it.
   */
  private static final class InstanceHolder {
    static final OpenClawManagementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OpenClawManagementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
