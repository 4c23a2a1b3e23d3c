/*
 * Holds SlashCommandViewModel's class name as a string key, so the map can reference it without
 * loading the class.
 */
package com.belmevo.app.ui.cc;

public final class SlashCommandViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  static SlashCommandViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.cc.SlashCommandViewModel";
}
