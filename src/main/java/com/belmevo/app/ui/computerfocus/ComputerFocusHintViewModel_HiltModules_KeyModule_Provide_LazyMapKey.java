/*
 * Keeps the ComputerFocusHintViewModel class name as the string that stands for KeyModule's lazy
 * map key.
 */
package com.belmevo.app.ui.computerfocus;

public final class ComputerFocusHintViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ComputerFocusHintViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.computerfocus.ComputerFocusHintViewModel";
}
