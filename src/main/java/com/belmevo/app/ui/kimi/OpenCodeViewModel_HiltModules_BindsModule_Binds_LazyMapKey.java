/*
 * Holds the class-name string that serves as the lazy key of the OpenCodeViewModel binds-map
 * entry.
 */
package com.belmevo.app.ui.kimi;

public final class OpenCodeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.kimi.OpenCodeViewModel";

  /**
   * Never assigned here; it only keeps the view model type referenced.
   */
  static OpenCodeViewModel keepFieldType;
}
