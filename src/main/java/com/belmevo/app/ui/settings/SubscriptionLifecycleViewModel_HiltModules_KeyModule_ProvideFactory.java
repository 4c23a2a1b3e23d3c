/*
 * Supplies the Boolean marker that KeyModule contributes for SubscriptionLifecycleViewModel by
 * delegating to KeyModule.provide.
 */
package com.belmevo.app.ui.settings;

import dagger.internal.Factory;

public final class SubscriptionLifecycleViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SubscriptionLifecycleViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared instance, created when InstanceHolder first loads; sharing works because
    // the factory holds no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SubscriptionLifecycleViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SubscriptionLifecycleViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SubscriptionLifecycleViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
