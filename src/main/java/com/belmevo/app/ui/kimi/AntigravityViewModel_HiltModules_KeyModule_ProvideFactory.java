/*
 * Provides the boxed true marker for the AntigravityViewModel key set through one shared factory
 * instance, which InstanceHolder creates lazily.
 */
package com.belmevo.app.ui.kimi;

import dagger.internal.Factory;

public final class AntigravityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AntigravityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AntigravityViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Created the first time create runs, because that is when the holder class is initialized;
     * JVM class initialization ensures this happens only once.
     */
    static final AntigravityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AntigravityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
