/*
 * Holds the class-name string that keys the view model in KeyModule's key-set entry.
 */
package com.belmevo.app.ui.codex;

public final class CodexFilePreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.codex.CodexFilePreviewViewModel";

  static CodexFilePreviewViewModel keepFieldType;
}
