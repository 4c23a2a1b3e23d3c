/*
 * Holds the ComputerViewModel class name as the string form of KeyModule's lazy map key.
 */
package com.belmevo.app.ui.computer;

public final class ComputerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ComputerViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.computer.ComputerViewModel";
}
