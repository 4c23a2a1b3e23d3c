/*
 * Stores the view model's class name as a string map key for lookups.
 */
package com.belmevo.app.ui.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.home.HomeViewModel";

  static HomeViewModel keepFieldType;
}
