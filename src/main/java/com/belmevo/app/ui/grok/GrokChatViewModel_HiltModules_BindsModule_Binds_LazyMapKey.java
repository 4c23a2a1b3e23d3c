/*
 * Stores the view model's class name as a string map key for lookups.
 */
package com.belmevo.app.ui.grok;

public final class GrokChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.grok.GrokChatViewModel";

  static GrokChatViewModel keepFieldType;
}
