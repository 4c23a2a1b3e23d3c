/*
 * Holds SlashCommandViewModel's class name as the string key for its key-set entry, so the class
 * need not be loaded.
 */
package com.belmevo.app.ui.cc;

public final class SlashCommandViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  static SlashCommandViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.cc.SlashCommandViewModel";
}
