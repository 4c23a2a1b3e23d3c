/*
 * Records, as a string, the class name behind BindsModule's lazy map key for
 * PushNavigationViewModel.
 */
package com.belmevo.app.ui.navigation;

public final class PushNavigationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PushNavigationViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.belmevo.app.ui.navigation.PushNavigationViewModel";
}
