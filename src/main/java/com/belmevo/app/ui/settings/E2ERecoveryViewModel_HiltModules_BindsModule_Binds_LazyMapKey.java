/*
 * String key of the BindsModule entry; it must equal E2ERecoveryViewModel's fully qualified name.
 */
package com.belmevo.app.ui.settings;

public final class E2ERecoveryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static E2ERecoveryViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.E2ERecoveryViewModel";
}
