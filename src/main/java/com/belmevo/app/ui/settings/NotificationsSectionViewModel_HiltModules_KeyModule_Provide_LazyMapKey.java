/*
 * String form of KeyModule's map key for NotificationsSectionViewModel; the typed field keeps the
 * class referenced.
 */
package com.belmevo.app.ui.settings;

public final class NotificationsSectionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NotificationsSectionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.NotificationsSectionViewModel";
}
