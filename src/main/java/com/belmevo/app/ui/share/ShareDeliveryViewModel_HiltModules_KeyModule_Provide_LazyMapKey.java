package com.belmevo.app.ui.share;

/**
 * Holds the view model's class name as the lazy map key for the key-set entry, along with a field
 * typed to that class.
 */
public final class ShareDeliveryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ShareDeliveryViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.share.ShareDeliveryViewModel";
}
