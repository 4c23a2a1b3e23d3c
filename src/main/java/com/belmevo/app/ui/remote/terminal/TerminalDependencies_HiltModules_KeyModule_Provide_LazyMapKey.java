/*
 * Holds the string key for the KeyModule key-set entry, which must match TerminalDependencies'
 * fully qualified name.
 */
package com.belmevo.app.ui.remote.terminal;

public final class TerminalDependencies_HiltModules_KeyModule_Provide_LazyMapKey {
  static TerminalDependencies keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.remote.terminal.TerminalDependencies";
}
