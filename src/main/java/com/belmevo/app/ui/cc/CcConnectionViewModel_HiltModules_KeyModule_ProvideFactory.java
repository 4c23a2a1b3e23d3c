/*
 * Supplies the KeyModule flag through a Dagger factory. get() boxes KeyModule.provide(), and
 * create() returns the single instance held by InstanceHolder.
 */
package com.belmevo.app.ui.cc;

import dagger.internal.Factory;

public final class CcConnectionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CcConnectionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CcConnectionViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Created once by the JVM, when create() first touches InstanceHolder, and shared by all
     * callers after that.
     */
    static final CcConnectionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CcConnectionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
