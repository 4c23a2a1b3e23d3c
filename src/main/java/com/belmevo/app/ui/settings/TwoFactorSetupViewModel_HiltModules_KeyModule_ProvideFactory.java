/*
 * Supplies the Boolean marker that KeyModule contributes for TwoFactorSetupViewModel by delegating
 * to KeyModule.provide.
 */
package com.belmevo.app.ui.settings;

import dagger.internal.Factory;

public final class TwoFactorSetupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TwoFactorSetupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared instance, created when InstanceHolder first loads; sharing works because
    // the factory holds no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TwoFactorSetupViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final TwoFactorSetupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TwoFactorSetupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
