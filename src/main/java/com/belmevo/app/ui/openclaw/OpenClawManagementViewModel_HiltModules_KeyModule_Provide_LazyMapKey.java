/*
 * Records the view model's class name as the key-module map key, plus a field typed as that class.
 */
package com.belmevo.app.ui.openclaw;

public final class OpenClawManagementViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static OpenClawManagementViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.openclaw.OpenClawManagementViewModel";
}
