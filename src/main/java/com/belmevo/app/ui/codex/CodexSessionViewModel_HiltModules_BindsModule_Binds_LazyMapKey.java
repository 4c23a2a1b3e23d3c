/*
 * Stores the view model's qualified name as the lazy map key for the Binds entry.
 */
package com.belmevo.app.ui.codex;

public final class CodexSessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.codex.CodexSessionViewModel";

  static CodexSessionViewModel keepFieldType;
}
