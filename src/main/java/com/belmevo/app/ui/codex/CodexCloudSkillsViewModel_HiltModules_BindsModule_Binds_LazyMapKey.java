/*
 * Holds the class-name string that keys the view model in BindsModule's map entry.
 */
package com.belmevo.app.ui.codex;

public final class CodexCloudSkillsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.codex.CodexCloudSkillsViewModel";

  static CodexCloudSkillsViewModel keepFieldType;
}
