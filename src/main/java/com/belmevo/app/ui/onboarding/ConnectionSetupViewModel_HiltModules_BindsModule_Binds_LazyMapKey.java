/*
 * Pairs BindsModule's lazy map key, ConnectionSetupViewModel's fully qualified class name, with a
 * field declared as that type.
 */
package com.belmevo.app.ui.onboarding;

public final class ConnectionSetupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ConnectionSetupViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.onboarding.ConnectionSetupViewModel";
}
