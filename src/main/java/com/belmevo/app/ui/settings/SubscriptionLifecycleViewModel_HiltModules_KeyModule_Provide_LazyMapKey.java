/*
 * Names SubscriptionLifecycleViewModel as the string key for its key-set marker entry.
 */
package com.belmevo.app.ui.settings;

public final class SubscriptionLifecycleViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.SubscriptionLifecycleViewModel";

  static SubscriptionLifecycleViewModel keepFieldType;
}
