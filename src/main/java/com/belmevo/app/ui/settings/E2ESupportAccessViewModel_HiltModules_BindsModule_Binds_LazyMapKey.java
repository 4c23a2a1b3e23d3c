/*
 * Holds the string key of the BindsModule map entry, which must match E2ESupportAccessViewModel's
 * fully qualified name.
 */
package com.belmevo.app.ui.settings;

public final class E2ESupportAccessViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static E2ESupportAccessViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.E2ESupportAccessViewModel";
}
