/*
 * Keeps the view model's fully qualified name as the string key for its key-set entry.
 */
package com.belmevo.app.ui.remote;

public final class RemoteHostListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  static RemoteHostListViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.remote.RemoteHostListViewModel";
}
