/*
 * Exposes KeyModule's boolean key-set entry as a Dagger factory: get boxes the result of provide,
 * provide delegates to AppRatingPromptViewModel_HiltModules.KeyModule.provide, and create returns
 * one shared instance.
 */
package com.belmevo.app.ui.rating;

import dagger.internal.Factory;

public final class AppRatingPromptViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AppRatingPromptViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AppRatingPromptViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The instance is created on the first call to create.
   */
  private static final class InstanceHolder {
    static final AppRatingPromptViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AppRatingPromptViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
