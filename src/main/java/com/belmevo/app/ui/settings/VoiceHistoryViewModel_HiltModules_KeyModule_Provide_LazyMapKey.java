/*
 * Pairs VoiceHistoryViewModel's fully qualified name, as KeyModule's lazy map key, with a static
 * field typed to that class.
 */
package com.belmevo.app.ui.settings;

public final class VoiceHistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static VoiceHistoryViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.VoiceHistoryViewModel";
}
