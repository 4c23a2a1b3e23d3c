/*
 * Holds the class-name string that serves as the lazy key of the KimiViewModel key-set entry.
 */
package com.belmevo.app.ui.kimi;

public final class KimiViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.kimi.KimiViewModel";

  /**
   * Never assigned here; it only keeps the view model type referenced.
   */
  static KimiViewModel keepFieldType;
}
