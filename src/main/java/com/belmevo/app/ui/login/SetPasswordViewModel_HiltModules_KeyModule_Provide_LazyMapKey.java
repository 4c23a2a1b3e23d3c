/*
 * Records, as a string, the class name behind KeyModule's lazy map key for SetPasswordViewModel.
 */
package com.belmevo.app.ui.login;

public final class SetPasswordViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SetPasswordViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.belmevo.app.ui.login.SetPasswordViewModel";
}
