/*
 * String form of KeyModule's map key for ProblemFeedbackViewModel; the typed field keeps the class
 * referenced.
 */
package com.belmevo.app.ui.settings;

public final class ProblemFeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProblemFeedbackViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.settings.ProblemFeedbackViewModel";
}
