/*
 * Records, as a string, the class name behind KeyModule's lazy map key for
 * MembershipArrivalViewModel.
 */
package com.belmevo.app.ui.membership;

public final class MembershipArrivalViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MembershipArrivalViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.belmevo.app.ui.membership.MembershipArrivalViewModel";
}
