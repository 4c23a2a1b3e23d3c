/*
 * Holds the CronViewModel class name as the string key for KeyModule's map entry.
 */
package com.belmevo.app.ui.cron;

public final class CronViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CronViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.cron.CronViewModel";
}
