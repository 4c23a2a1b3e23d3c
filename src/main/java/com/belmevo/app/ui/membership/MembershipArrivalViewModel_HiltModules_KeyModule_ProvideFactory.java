/*
 * Supplies the key-set flag for MembershipArrivalViewModel: get() and provide() both return
 * KeyModule.provide(), which is always true, and create() hands back one shared instance.
 */
package com.belmevo.app.ui.membership;

import dagger.internal.Factory;

public final class MembershipArrivalViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MembershipArrivalViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MembershipArrivalViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building the shared instance until create() first touches it.
   */
  private static final class InstanceHolder {
    static final MembershipArrivalViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MembershipArrivalViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
