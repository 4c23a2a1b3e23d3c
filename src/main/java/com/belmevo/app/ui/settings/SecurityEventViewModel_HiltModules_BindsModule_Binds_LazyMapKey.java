/*
 * String form of BindsModule's map key for SecurityEventViewModel; the typed field keeps the class
 * referenced.
 */
package com.belmevo.app.ui.settings;

public final class SecurityEventViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SecurityEventViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.SecurityEventViewModel";
}
