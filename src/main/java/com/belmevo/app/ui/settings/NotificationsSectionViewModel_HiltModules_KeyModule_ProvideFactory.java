/*
 * Supplies the true key-set entry for NotificationsSectionViewModel by calling
 * KeyModule.provide(). It holds no state, so one shared instance serves every create() call.
 */
package com.belmevo.app.ui.settings;

import dagger.internal.Factory;

public final class NotificationsSectionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NotificationsSectionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Holder-class initialization builds the instance lazily, exactly once, and thread-safely.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NotificationsSectionViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final NotificationsSectionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NotificationsSectionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
