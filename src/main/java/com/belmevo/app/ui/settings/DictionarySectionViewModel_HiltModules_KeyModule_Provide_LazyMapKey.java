/*
 * Holds the string key for the key-set entry, which must match DictionarySectionViewModel's fully
 * qualified name.
 */
package com.belmevo.app.ui.settings;

public final class DictionarySectionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DictionarySectionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.DictionarySectionViewModel";
}
