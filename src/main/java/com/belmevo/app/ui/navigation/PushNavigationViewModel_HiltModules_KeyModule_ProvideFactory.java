/*
 * Supplies the key-set flag for PushNavigationViewModel: get() and provide() both return
 * KeyModule.provide(), which is always true, and create() hands back one shared instance.
 */
package com.belmevo.app.ui.navigation;

import dagger.internal.Factory;

public final class PushNavigationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PushNavigationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PushNavigationViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building the shared instance until create() first touches it.
   */
  private static final class InstanceHolder {
    static final PushNavigationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PushNavigationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
