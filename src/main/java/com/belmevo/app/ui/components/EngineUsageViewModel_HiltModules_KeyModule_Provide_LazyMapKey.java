/*
 * Stores the view model's qualified name as the lazy map key for the KeySet entry.
 */
package com.belmevo.app.ui.components;

public final class EngineUsageViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.components.EngineUsageViewModel";

  static EngineUsageViewModel keepFieldType;
}
