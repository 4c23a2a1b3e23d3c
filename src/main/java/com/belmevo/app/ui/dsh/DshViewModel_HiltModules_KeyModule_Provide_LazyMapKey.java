/*
 * Names DshViewModel by its fully qualified class name, the lazy string key for the KeyModule
 * entry.
 */
package com.belmevo.app.ui.dsh;

public final class DshViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.dsh.DshViewModel";

  static DshViewModel keepFieldType;
}
