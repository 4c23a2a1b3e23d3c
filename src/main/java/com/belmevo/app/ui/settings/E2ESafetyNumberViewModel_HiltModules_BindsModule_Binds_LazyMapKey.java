/*
 * String key for the BindsModule entry; it must equal E2ESafetyNumberViewModel's fully qualified
 * name.
 */
package com.belmevo.app.ui.settings;

public final class E2ESafetyNumberViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static E2ESafetyNumberViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.E2ESafetyNumberViewModel";
}
