/*
 * Stores the session view model's fully qualified name as the key-set map key string.
 */
package com.belmevo.app.ui.remote;

public final class RemoteSessionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  static RemoteSessionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.remote.RemoteSessionViewModel";
}
