package com.belmevo.app.ui.share;

/**
 * Holds the view model's class name as the lazy map key for the key-set entry, along with a field
 * typed to that class.
 */
public final class ShareToAgentViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ShareToAgentViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.share.ShareToAgentViewModel";
}
