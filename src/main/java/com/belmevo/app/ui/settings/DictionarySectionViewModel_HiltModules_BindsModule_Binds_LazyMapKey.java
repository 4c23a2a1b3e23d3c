/*
 * Holds the string key for the BindsModule map entry, which must match
 * DictionarySectionViewModel's fully qualified name.
 */
package com.belmevo.app.ui.settings;

public final class DictionarySectionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DictionarySectionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.DictionarySectionViewModel";
}
