/*
 * Supplies the true key-set entry for ProblemFeedbackViewModel by calling KeyModule.provide(). It
 * holds no state, so one shared instance serves every create() call.
 */
package com.belmevo.app.ui.settings;

import dagger.internal.Factory;

public final class ProblemFeedbackViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProblemFeedbackViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Holder-class initialization builds the instance lazily and only once.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProblemFeedbackViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ProblemFeedbackViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProblemFeedbackViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
