/*
 * Names TwoFactorSetupViewModel as the string key for its lazily keyed binding.
 */
package com.belmevo.app.ui.settings;

public final class TwoFactorSetupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.TwoFactorSetupViewModel";

  static TwoFactorSetupViewModel keepFieldType;
}
