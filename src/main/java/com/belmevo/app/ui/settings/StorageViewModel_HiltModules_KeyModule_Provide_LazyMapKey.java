/*
 * Names StorageViewModel as the string key for its key-set entry.
 */
package com.belmevo.app.ui.settings;

public final class StorageViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.StorageViewModel";

  static StorageViewModel keepFieldType;
}
