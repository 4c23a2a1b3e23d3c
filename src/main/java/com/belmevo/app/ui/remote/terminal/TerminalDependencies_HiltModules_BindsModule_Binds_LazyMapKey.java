/*
 * Holds the string key for the BindsModule map entry, which must match TerminalDependencies' fully
 * qualified name.
 */
package com.belmevo.app.ui.remote.terminal;

public final class TerminalDependencies_HiltModules_BindsModule_Binds_LazyMapKey {
  static TerminalDependencies keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.remote.terminal.TerminalDependencies";
}
