/*
 * Pairs TwoFactorSetupViewModel's fully qualified name, as a lazy map key string, with a static
 * field typed to that class.
 */
package com.belmevo.app.ui.settings;

public final class TwoFactorSetupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TwoFactorSetupViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.TwoFactorSetupViewModel";
}
