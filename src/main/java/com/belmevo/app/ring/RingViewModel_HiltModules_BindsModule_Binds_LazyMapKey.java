package com.belmevo.app.ring;

/**
 * Lazy class key for {@link RingViewModel}.
 */
public final class RingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal RingViewModel's fully qualified class name; update it on rename.
   */
  public static String lazyClassKeyName = "com.belmevo.app.ring.RingViewModel";

  static RingViewModel keepFieldType;
}
