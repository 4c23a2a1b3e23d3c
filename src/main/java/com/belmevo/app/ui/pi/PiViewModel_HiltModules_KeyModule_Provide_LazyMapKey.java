/*
 * Holds PiViewModel's class name as the key-module lazy map key.
 */
package com.belmevo.app.ui.pi;

public final class PiViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PiViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.pi.PiViewModel";
}
