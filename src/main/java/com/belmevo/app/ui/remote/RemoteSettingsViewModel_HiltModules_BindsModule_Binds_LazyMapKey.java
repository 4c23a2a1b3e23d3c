/*
 * Holds the settings view model's fully qualified name as the bindings map key string.
 */
package com.belmevo.app.ui.remote;

public final class RemoteSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  static RemoteSettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.remote.RemoteSettingsViewModel";
}
