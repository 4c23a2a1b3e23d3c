/*
 * Holds AppRatingPromptViewModel's class name as the binds-module lazy map key.
 */
package com.belmevo.app.ui.rating;

public final class AppRatingPromptViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AppRatingPromptViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.rating.AppRatingPromptViewModel";
}
