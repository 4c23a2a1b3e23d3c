/*
 * Pairs TwoFactorStepUpViewModel's fully qualified name, as BindsModule's lazy map key, with a
 * static field typed to that class.
 */
package com.belmevo.app.ui.settings;

public final class TwoFactorStepUpViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TwoFactorStepUpViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.TwoFactorStepUpViewModel";
}
