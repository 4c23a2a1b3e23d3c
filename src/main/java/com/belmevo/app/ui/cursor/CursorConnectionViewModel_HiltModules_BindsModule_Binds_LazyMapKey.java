/*
 * Names CursorConnectionViewModel by its fully qualified class name, which serves as the lazy
 * string key for the BindsModule map entry.
 */
package com.belmevo.app.ui.cursor;

public final class CursorConnectionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.cursor.CursorConnectionViewModel";

  static CursorConnectionViewModel keepFieldType;
}
