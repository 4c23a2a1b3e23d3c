/*
 * Pairs BindsModule's lazy map key, the view model's fully qualified class name, with a field of
 * that class's type.
 */
package com.belmevo.app.ui.nextingtasks;

public final class ConsoleInboxViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ConsoleInboxViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.nextingtasks.ConsoleInboxViewModel";
}
