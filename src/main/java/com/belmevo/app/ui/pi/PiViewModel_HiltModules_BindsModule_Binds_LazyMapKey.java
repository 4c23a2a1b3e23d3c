/*
 * Holds PiViewModel's class name as the binds-module lazy map key.
 */
package com.belmevo.app.ui.pi;

public final class PiViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PiViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.pi.PiViewModel";
}
