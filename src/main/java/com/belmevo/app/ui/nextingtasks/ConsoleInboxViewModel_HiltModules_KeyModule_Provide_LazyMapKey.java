/*
 * Pairs KeyModule's lazy map key, ConsoleInboxViewModel's fully qualified name, with a field typed
 * to that class.
 */
package com.belmevo.app.ui.nextingtasks;

public final class ConsoleInboxViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ConsoleInboxViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.nextingtasks.ConsoleInboxViewModel";
}
