/*
 * Names SettingsViewModel as the string key for its key-set entry.
 */
package com.belmevo.app.ui.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
