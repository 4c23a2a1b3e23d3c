/*
 * String form of E2ESupportAccessViewModel's lazy map key; the typed field keeps that class
 * referenced.
 */
package com.belmevo.app.ui.settings;

public final class E2ESupportAccessViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static E2ESupportAccessViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.E2ESupportAccessViewModel";
}
