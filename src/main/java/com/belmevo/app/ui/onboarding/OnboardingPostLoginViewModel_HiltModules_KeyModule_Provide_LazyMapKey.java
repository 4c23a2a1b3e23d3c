/*
 * Pairs KeyModule's lazy map key, OnboardingPostLoginViewModel's fully qualified class name, with
 * a field declared as that type.
 */
package com.belmevo.app.ui.onboarding;

public final class OnboardingPostLoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static OnboardingPostLoginViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.onboarding.OnboardingPostLoginViewModel";
}
