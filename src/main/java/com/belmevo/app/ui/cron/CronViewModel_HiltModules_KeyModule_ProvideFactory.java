/*
 * Returns KeyModule's fixed true through a Dagger Factory. create hands out one shared, stateless
 * instance.
 */
package com.belmevo.app.ui.cron;

import dagger.internal.Factory;

public final class CronViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CronViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CronViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class creates INSTANCE once, when create first uses it.
   */
  private static final class InstanceHolder {
    static final CronViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CronViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
