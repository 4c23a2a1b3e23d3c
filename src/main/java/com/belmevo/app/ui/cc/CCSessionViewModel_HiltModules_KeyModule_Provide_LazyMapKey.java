package com.belmevo.app.ui.cc;

public final class CCSessionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CCSessionViewModel keepFieldType;

  /**
   * Must stay equal to the view model's fully qualified class name.
   */
  public static String lazyClassKeyName = "com.belmevo.app.ui.cc.CCSessionViewModel";
}
