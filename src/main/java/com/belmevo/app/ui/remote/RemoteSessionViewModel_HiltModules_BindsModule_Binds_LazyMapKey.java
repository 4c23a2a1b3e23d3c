/*
 * Stores the session view model's fully qualified name as the bindings map key string.
 */
package com.belmevo.app.ui.remote;

public final class RemoteSessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  static RemoteSessionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.remote.RemoteSessionViewModel";
}
