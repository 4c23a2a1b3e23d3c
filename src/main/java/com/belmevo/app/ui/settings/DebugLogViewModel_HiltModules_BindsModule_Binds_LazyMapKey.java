/*
 * Holds the BindsModule entry's string key, which must equal DebugLogViewModel's fully qualified
 * name.
 */
package com.belmevo.app.ui.settings;

public final class DebugLogViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DebugLogViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.DebugLogViewModel";
}
