/*
 * Holds AppRatingPromptViewModel's class name as the key-module lazy map key.
 */
package com.belmevo.app.ui.rating;

public final class AppRatingPromptViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AppRatingPromptViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.rating.AppRatingPromptViewModel";
}
