/*
 * Turns KeyModule.provide() into a Dagger Factory<Boolean>. get() boxes the constant it returns,
 * and create() always hands back the single instance kept in a nested holder class.
 */
package com.belmevo.app.ui.onboarding;

import dagger.internal.Factory;

public final class ConnectionGuideViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ConnectionGuideViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ConnectionGuideViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Initialised when create() first touches InstanceHolder, then shared by every caller.
     */
    static final ConnectionGuideViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ConnectionGuideViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
