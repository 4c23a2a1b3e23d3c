package com.belmevo.app.ui.share;

/**
 * Holds the view model's fully qualified class name as the lazy map key for the binds entry, along
 * with a field typed to that class.
 */
public final class ShareToAgentViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ShareToAgentViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.share.ShareToAgentViewModel";
}
