/*
 * Keeps the view model's class name as a string key, so the map entry needs no class loading.
 */
package com.belmevo.app.ui.cc;

public final class ClaudeCodeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  static ClaudeCodeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.cc.ClaudeCodeViewModel";
}
