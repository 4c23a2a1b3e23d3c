/*
 * Supplies the KeyModule flag through a Dagger factory. get() boxes KeyModule.provide(), and
 * create() returns one instance that InstanceHolder keeps.
 */
package com.belmevo.app.ui.cc;

import dagger.internal.Factory;

public final class CCCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CCCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CCCloudSkillsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The JVM creates this once, when create() first touches InstanceHolder, so all callers share
     * it.
     */
    static final CCCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CCCloudSkillsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
