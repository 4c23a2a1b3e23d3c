/*
 * Holds, as a string, the name of the class that keys the BindsModule map entry.
 */
package com.belmevo.app.ui.cc;

public final class AgentComposeVoiceViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AgentComposeVoiceViewModel keepFieldType;

  public static String lazyClassKeyName =
      "com.belmevo.app.ui.cc.AgentComposeVoiceViewModel";
}
