/*
 * Holds the class-name string that serves as the lazy key of the AntigravityViewModel key-set
 * entry.
 */
package com.belmevo.app.ui.kimi;

public final class AntigravityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.kimi.AntigravityViewModel";

  /**
   * Never assigned here; it only keeps the view model type referenced.
   */
  static AntigravityViewModel keepFieldType;
}
