/*
 * Exposes the constant true from RingViewModel_HiltModules.KeyModule.provide() as a
 * Factory<Boolean>. That value marks RingViewModel's class key in the Hilt view model key set. One
 * shared instance serves every caller.
 */
package com.belmevo.app.ring;

import dagger.internal.Factory;

/**
 * Factory for the key provided by {@link RingViewModel_HiltModules.KeyModule#provide()}.
 */
public final class RingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RingViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder defers creating the single shared instance until create is first called, relying
   * on the JVM's lazy class initialization.
   */
  private static final class InstanceHolder {
    static final RingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
